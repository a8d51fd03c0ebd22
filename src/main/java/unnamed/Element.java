/*
 * Stores named values in a Hashtable and reads them back with typed getters that cast the stored
 * object to the requested type. toString writes one key=value line per entry and puts nested
 * Element and Vector values in brackets; entries come out in the Hashtable's key enumeration
 * order, which is not insertion order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Element
{
    // Key/value store
    private Hashtable table = new Hashtable();
    
//---------------------------------------------------------------------------------

public final void put(String key, Object val)
{
    // Hashtable rejects a null key or value with a NullPointerException, so every stored value is
    // non-null and the later value.toString() call never meets null.
    table.put(key, val);
}

//---------------------------------------------------------------------------------
// Builds a human-readable string representation of this Element

    public final String toString()
          {
          StringBuffer buf = new StringBuffer();
          // Iterate over all keys in the table
          Enumeration keys = table.keys();

          while(keys.hasMoreElements())
                {
                // Get next key and its value
                String key = (String)keys.nextElement();
                Object value = table.get(key);
                buf.append(key);
                buf.append("=");

                // Check if the value is an Element
                if(value instanceof Element)
                  {
                  buf.append("["); // Start bracket for sub-element
                    // Appending the Element writes its own toString output, so nesting recurses: a
                    // two-level tree such as a holding b=1 renders as "a=[b=1\n]\n".
                    buf.append((Element)value).toString();
                  buf.append("]"); // End bracket for sub-element
                  }

                // Check if the value is a Vector of items
                else if (value instanceof Vector)
                       {
                       buf.append("["); // Start bracket for vector
                       // Each item is written in turn between the brackets, so an empty Vector
                       // renders as key=[].
                       Enumeration elements = ((Vector)value).elements();

                       // The items are written out one after another
                       while(elements.hasMoreElements())
                             {
                             Object obj = elements.nextElement();
                             buf.append(obj.toString());
                             }

                       buf.append("]"); // End bracket for vector
                       }

                // Otherwise, treat as regular object
                else {
                     buf.append(value.toString());
                     }

                buf.append("\n");
                }

          return buf.toString();
          }

    public final Object get(String key)
          {
          return table.get(key);
          }

    public final Object remove(String key)
          {
          return table.remove(key);
          }

    public final String getString(String key)
          {
          // getString, getVector and getBytes return null for a missing key, but throw
          // ClassCastException on a value of another type.
          return (String)table.get(key);
          }

    public final int getInt(String key)
          {
          // A missing key yields null and the intValue call then throws NullPointerException; a
          // value of another type throws ClassCastException. getBoolean behaves the same way.
          Integer v = (Integer)table.get(key);
          return v.intValue();
          }

    public final boolean getBoolean(String key)
           {
           Boolean v = (Boolean)table.get(key);
           return v.booleanValue();
           }

    public final Vector getVector(String key)
           {
           return (Vector)table.get(key);
           }

    public final byte[] getBytes(String key)
           {
           return (byte[])table.get(key);
           }
}
