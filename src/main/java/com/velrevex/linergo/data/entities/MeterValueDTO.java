/*
 * One dated reading on a channel, with up to four Double values, each of which may be null.
 */
package com.velrevex.linergo.data.entities;

import java.util.Date;

public class MeterValueDTO
{
    public String IDENTITY;
    public Date DATE;
    public String CHANNEL;

    public Double VALUE1;
    public Double VALUE2;
    public Double VALUE3;
    public Double VALUE4;
}
