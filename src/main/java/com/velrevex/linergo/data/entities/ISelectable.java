package com.velrevex.linergo.data.entities;

/**
 * Lets list code read and set a selected flag on any implementing item.
 */
public interface ISelectable
{
    public boolean getIsSelected();
    public void setIsSelected(boolean value);
}
