/*
 * One group of the expandable counter list: a header text (the place name) and the readings listed
 * under it.
 */
package com.velrevex.linergo.view;

import com.velrevex.linergo.data.entities.CounterValue;

import java.util.ArrayList;
import java.util.List;

public class GroupViewModel
{
  public String header;
  public List<CounterValue> children = new ArrayList<CounterValue>();

  public GroupViewModel(String header, List<CounterValue> children)
  {
    this.header = header;
    this.children = children;
  }
}
