/*
 * Stand-in for org.arakhne.util.ref.WeakArrayList (Arakhne Foundation Classes, not served here):
 * a list whose elements are weakly held. Cleared elements are dropped before every access, so
 * size, get and iteration only ever see live elements.
 */
package com.evdarix.ml451.lib.org.arakhne.util.ref;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public class WeakArrayList<E> extends AbstractList<E>
{
    private final ArrayList<WeakReference<E>> mReferences = new ArrayList<WeakReference<E>>();
    private final ArrayList<E> mPinned = new ArrayList<E>();

    /** Drops the cleared elements and returns the live ones, held strongly until the next call. */
    private ArrayList<E> live()
    {
        mPinned.clear();
        for (Iterator<WeakReference<E>> it = mReferences.iterator(); it.hasNext();)
        {
            E element = it.next().get();
            if (element == null)
            {
                it.remove();
            }
            else
            {
                mPinned.add(element);
            }
        }
        return mPinned;
    }

    @Override
    public E get(int index)
    {
        return live().get(index);
    }

    @Override
    public int size()
    {
        return live().size();
    }

    @Override
    public E set(int index, E element)
    {
        E previous = live().get(index);
        mReferences.set(index, new WeakReference<E>(element));
        return previous;
    }

    @Override
    public void add(int index, E element)
    {
        live();
        mReferences.add(index, new WeakReference<E>(element));
        modCount++;
    }

    @Override
    public E remove(int index)
    {
        E previous = live().get(index);
        mReferences.remove(index);
        modCount++;
        return previous;
    }
}
