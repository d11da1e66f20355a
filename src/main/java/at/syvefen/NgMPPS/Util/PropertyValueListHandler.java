/*
 * Expands a Properties set into every combination of its list values: each value written as a
 * bracketed comma list, such as "[1,2,3]", counts as a set of alternatives, and the enumeration
 * steps through them like an odometer. The constructor collects the lists and calls
 * resetProperties, which writes each list's first entry into the shared Properties object.
 * nextElement then moves the selections on and returns that same object changed in place, so a
 * caller who keeps earlier results must copy them.
 */
package at.syvefen.NgMPPS.Util;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

public class PropertyValueListHandler implements Enumeration<Properties> {
  
  /**
   * Demo: three lists of three entries give 3*3*3 = 27 combinations in the first loop. After
   * resetProperties the second loop counts the same number down, so the printed diff is 0. The
   * last set holds only the one-entry list "[what]", so it yields a single combination.
   */
  public static void main(String args[])
  {
    Properties p = new Properties();
    p.put("test.1", "[Hallo, Echo, what]");
    p.put("test.x", "no list value");
    p.put("test.2", "[1.1,2.2,3.3]");
    p.put("test.3", "[1,2,3]");
    
    PropertyValueListHandler test = new PropertyValueListHandler(p);
    
    int counter=0;
    while(test.hasMoreElements())
    {
      Properties n = test.nextElement();
      System.out.println(n.toString());
      counter++;
    }
    System.out.println("finished loop 1 ");
    test.resetProperties();
    while(test.hasMoreElements())
    {
      test.nextElement();
      counter--;
    }
    
    System.out.println("finished look 2; diff: "+counter);
    
    p = new Properties();
    p.put("test.1", "[what]");
    p.put("test.x", "no list value");
    p.put("test.2", "1.1");
    p.put("test.3", "1");
    test = new PropertyValueListHandler(p);
    
    while(test.hasMoreElements())
    {
      Properties n = test.nextElement();
      System.out.println(n.toString());
    }
    System.out.println("no lists; checked");
  }
  
  /**
   * Holds one entry per list-valued property, in keySet iteration order; in nextElement the first
   * entry changes fastest.
   */
  protected LinkedList<PropertyValuesWithState> ListProperties = new LinkedList<PropertyValuesWithState>();
  protected Properties CurrentProperties;
  /**
   * Stays true until the first nextElement after a reset, which returns the starting combination.
   */
  protected boolean reset = false;
  
  public PropertyValueListHandler(Properties props)
  {
    CurrentProperties = props;
    for(Object name:props.keySet())
    {
      String value = props.getProperty(name.toString());
      //remove leading and trailing spaces
      while(value.startsWith(" "))
        value = value.substring(1,value.length());
      while(value.endsWith(" "))
        value = value.substring(0,value.length()-1);
      //detect lists
      if(!value.startsWith("[") || !value.endsWith("]"))
        continue;
      // Entries are split on commas without trimming, so "[Hallo, Echo, what]" keeps " Echo" with
      // its leading space, and "[]" yields one empty entry.
      String[] vals = value.substring(1, value.length()-1).split(",");
      PropertyValuesWithState pvws = new PropertyValuesWithState();
      pvws.PropName = name.toString();
      for(int i = 0;i<vals.length;i++)
      {
        pvws.Values.add(vals[i]);
      }
      
      ListProperties.add(pvws);
    }
    resetProperties();
  }
  
  public void resetProperties()
  {
    for(PropertyValuesWithState pvws: ListProperties )
    {
      pvws.resetValue(CurrentProperties);
    }
    reset = true;
  }

  @Override
  public boolean hasMoreElements() {
    // Right after a reset the starting combination is still due, even when there is no list but
    // there are plain properties.
    if(reset && (CurrentProperties != null && CurrentProperties.size() > 0|| ListProperties.size() > 0))
      return true;
    for(PropertyValuesWithState pvws : ListProperties)
    {
      if(pvws.Selected < pvws.Values.size()-1)
        return true;
    }
    return false;
  }

  @Override
  public Properties nextElement() throws IndexOutOfBoundsException{
    if(reset){
      reset=false;
      return CurrentProperties;
    }
    boolean modifyNext=false;
    for(int i = 0; i < ListProperties.size();i++)
    {
      PropertyValuesWithState pvws = ListProperties.get(i);
      if(pvws.Selected < pvws.Values.size()-1)
      {
        //change Property Value and return Properties
        pvws.nextValue(CurrentProperties);
        // Every list before i sits at its last entry, so it wraps back to its first: for two lists
        // of three entries, selections (2,0) become (0,1).
        if(modifyNext)
        {
          modifyNext=false;
          for(int ii= 0; ii < i;ii++)
          {
            PropertyValuesWithState pvws2 = ListProperties.get(ii);
            pvws2.resetValue(CurrentProperties);
          }
        }
        return CurrentProperties;
      }
      else if (pvws.Selected == pvws.Values.size()-1)
      {
        modifyNext=true;

      }
    } 
    if(modifyNext)
    {
      // Reached when every list is at its last entry, so all combinations have been returned.
      throw new IndexOutOfBoundsException("No more properties to select");
    }
    
    // With no list there is nothing to advance, and the unchanged object is returned again.
    return CurrentProperties;
  }
  
  class PropertyValuesWithState
  {
    public String PropName = null;
    public LinkedList<String> Values = new LinkedList<String>();
    public int Selected = 0;
    
    public void resetValue(Properties prop)
    {
      Selected = 0;
      prop.put(PropName, Values.get(Selected));
    }
    
    public void nextValue(Properties prop)
    {
      Selected++;
      prop.put(PropName, Values.get(Selected));
    }
  }
}
