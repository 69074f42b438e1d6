/*
 * Keeps resources in a sparse array under ids from UniqueId.Next(). It can destroy them one at a
 * time or all at once, and it lazily iterates those whose runtime class is exactly a given class.
 */
package com.lanraria.objectmodel.core;

import android.util.SparseArray;

import com.lanraria.objectmodel.UniqueId;

import java.util.Iterator;

public class ResourceManager
{
	SparseArray<Resource> resources = new SparseArray<Resource>();

	public int register(Resource res)
	{
		int id = UniqueId.Next();
		// SparseArray.append stays cheap when the new id is larger than every existing key;
		// otherwise it falls back to an ordinary insert.
		resources.append(id, res);
		return id;
	}

	public void destroyAll()
	{
		for (int i = resources.size() - 1; i >= 0; i--)
		{
			Resource resource = resources.valueAt(i);
			resource.destroy();
		}
		resources.clear();
	}

	public void destroy(int id)
	{
		Resource res = resources.get(id);
		res.destroy();
		resources.remove(id);
	}

	public Resource get(int id)
	{
		return resources.get(id);
	}

	public <T>Iterable<T> OfType(final Class<T> type)
	{
		return new Iterable<T>()
		{
			@Override
			public Iterator<T> iterator()
			{

				return new Iterator<T>()
				{
					int i = 0;
					T next;

					@Override
					public boolean hasNext()
					{
						while (i < resources.size())
						{
							Resource resource = resources.valueAt(i);
							// The test is for an exact class, so subclasses of type are skipped;
							// hasNext leaves i on the match and next steps past it.
							if (resource != null && resource.getClass() == type)
							{
								next = (T)resource;
								return true;
							}
							i++;
						}
						return false;
					}

					@Override
					public T next()
					{
						i++;
						return next;
					}

					@Override
					public void remove()
					{
						// The element last returned by next sits at i - 1; stepping i back keeps
						// the following element from being skipped after the array shifts.
						resources.removeAt(--i);
					}
				};
			}
		};
	}
}
