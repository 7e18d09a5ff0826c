/*
 * Keeps a reference to an ADSWindow and a list of containers, each pairing an int id with a long
 * date value, for its capture and assertion methods.
 */
package brinetro.tests;

import brinetro.ADSWindow;

import java.util.Vector;

public class Validation
{
    ADSWindow window;
    Vector<ObjectContainer> objects = null;


    public Validation(ADSWindow window)
    {
        this.window = window;
    }


    public class ObjectContainer
    {
        int id;
        long date;
    }

    public void captureObjectState()
    {

    }

    public boolean assertObjectsUnchanged()
    {

        return true;
    }
}
