/*
 * Describes one meter with its identity, number, type, tariff count, place and install date;
 * METER_VALUES starts empty, not null.
 */
package com.velrevex.linergo.data.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeterDTO
{
    public String IDENTITY;
    public String NUMBER;
    public String TYPE;
    public int TARIFF_COUNT;
    public String DESCRIPTION;
    public String PLACE;
    public Date INSTALL_DATE;

    public List<MeterValueDTO> METER_VALUES = new ArrayList<>();

}
