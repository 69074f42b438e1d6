/*
 * Registers itself with its manager on construction to get its ID; destroy removes that entry
 * again.
 */
package com.lanraria.objectmodel.core;

public class Resource {
	
	int id;
	public int getId() {
		return id;
	}
	
	ResourceManager manager;
	
	public Resource(ResourceManager manager) {
		this.manager = manager;
		this.id = manager.register(this);
	}
	
	public void destroy() {
		if(manager != null)
			manager.resources.remove(id);
	}

}
