/*
 * Pairs a data string with a ProfileDTO.
 */
package com.velrevex.linergo.data.entities;

public class MobileMeterValueDTO
{
    public String data;

    public ProfileDTO profileDTO;
}
