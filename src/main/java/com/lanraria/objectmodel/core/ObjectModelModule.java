package com.lanraria.objectmodel.core;

import com.google.inject.Binder;
import com.google.inject.Provides;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.RPC;

import javax.inject.Singleton;

/**
 * Child injector module. It hands out the owning object model and scopes RPC, GlobalRPCHandler,
 * ResourceManager and ObjectModelViews once per child injector, so all modules of one object model
 * share them.
 */
public class ObjectModelModule implements com.google.inject.Module {

	ObjectModel objectModel;
	
	public ObjectModelModule(ObjectModel objectModel) {
		this.objectModel = objectModel;
	}
	
	@Provides
	public ObjectModel getObjectModel() {
		return objectModel;
	}
	
	@Override
	public void configure(Binder binder) {
		binder.bind(RPC.class).in(Singleton.class);
		binder.bind(GlobalRPCHandler.class).in(Singleton.class);
		binder.bind(ResourceManager.class).in(Singleton.class);
		binder.bind(ObjectModelViews.class).in(Singleton.class);
	}

}
