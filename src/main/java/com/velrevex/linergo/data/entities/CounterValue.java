/*
 * Stores one counter reading as an ORMLite row in counter_values, linked to its counter by
 * counter_id, which holds the counter's clientIdentity. Fields marked @Expose are the ones Gson
 * includes when built to honour that annotation; the sent flag, photo mode and recognition status
 * have none.
 */
package com.velrevex.linergo.data.entities;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "counter_values")
public class CounterValue
{
    public static final String COUNTERVALUE_COUNTER_ID = "counter_id";
    public static final String COUNTERVALUE_CREATEDTIMESTAMP = "createdTimestamp";

    @Expose
    @DatabaseField(id = true, canBeNull = false)
    public String clientIdentity;

    @Expose
    @DatabaseField
    public int counterType;

    @Expose
    @DatabaseField
    public Double counterValue;

    @Expose
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    public String counter_id;

    /**
     * Not a table column, so a row read back has this null until setCounter is called; counter_id
     * is the stored link.
     */
    @Expose
    private Counter counter;

    @Expose
    @DatabaseField
    public Date createdTimestamp;

    @DatabaseField(dataType = DataType.BOOLEAN)
    public boolean isSended;

    @DatabaseField
    public boolean isPhotoMode;

    /**
     * A Constants.RC_*_VALUE; Constants.RC_NEW_VALUE for a photo not yet recognized.
     */
    @DatabaseField
    public int recognitionStatus;

    public Counter getCounter()
    {
        return counter;
    }

    public void setCounter(Counter counter)
    {
        this.counter = counter;
    }

    /**
     * Needs a non-null counter; each call gets a fresh random UUID, the current time and a zero
     * reading.
     */
    public static CounterValue create(Counter counter)
    {
        CounterValue value = new CounterValue();
        value.setCounter(counter);
        value.counter_id = counter.clientIdentity;
        value.createdTimestamp = new Date();
        value.clientIdentity = UUID.randomUUID().toString();
        value.counterValue = 0d;

        return value;
    }
}
