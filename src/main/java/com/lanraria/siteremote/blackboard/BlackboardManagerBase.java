package com.lanraria.siteremote.blackboard;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class BlackboardManagerBase implements BlackboardManagerInterface {
	private List<BlackboardChangeHandlerInfo> handlerInfos;
	protected final BlackboardDbOpenHelper dbHelper;
    public final String tableName;    
	protected final String trackedPrefix;
    protected final SerializerFactoryInterface serializerFactory;
    
    
    /**
     * Initialize a blackboard manager without synchronized keys
     * @param dbHelper a helper opening the blackboard database
     * @param ak_TableName a name of table inside the current database
     * @param ak_SerializerFactory a classes' factory serializes/deserializes given objects
     */
    public BlackboardManagerBase(BlackboardDbOpenHelper dbHelper, String ak_TableName,
    		SerializerFactoryInterface ak_SerializerFactory) {
    	this(dbHelper, ak_TableName, ak_SerializerFactory, null);
	}
    
    /**
     * Initialize a blackboard manager with enabled synchronized keys
     * @param dbHelper a helper opening the blackboard database
     * @param ak_TableName a name of table inside the current database
     * @param ak_SerializerFactory a classes' factory serializes/deserializes given objects
     * @param as_TrackedBoardsPrefix a prefix of all synchronized keys
     */
    public BlackboardManagerBase(BlackboardDbOpenHelper dbHelper, String ak_TableName,
    		SerializerFactoryInterface ak_SerializerFactory, String as_TrackedBoardsPrefix) {
    	if(dbHelper == null) 
    		throw new IllegalArgumentException("ak_ProviderFactory");
    	if(StringUtils.isEmpty(ak_TableName))
    		throw new IllegalArgumentException(ak_TableName);
    	if(ak_SerializerFactory == null)
    		throw new IllegalArgumentException("ak_SerializerFactory");
    	
    	this.dbHelper = dbHelper;
    	tableName = ak_TableName;
    	serializerFactory = ak_SerializerFactory;
    	handlerInfos = new ArrayList<BlackboardChangeHandlerInfo>();
    	
    	// A null trackedPrefix turns off tracked boards in NeedTracked and in RemoveExpired.
    	trackedPrefix = StringUtils.isEmpty(as_TrackedBoardsPrefix) ? null : as_TrackedBoardsPrefix;
	}

    @Override
    public BlackboardInterface Get(String as_KeyPrefix) {        
    	BlackboardInterface lk_Blackboard; 
        // Keys under trackedPrefix get a tracked board even when requested through Get.
        if(this.NeedTracked(as_KeyPrefix)) {
        	lk_Blackboard = this.CreateTracked(as_KeyPrefix);
        } else {
        	lk_Blackboard = this.Create(as_KeyPrefix);
        }

        List<BlackboardChangeHandlerInfo> lk_MatchedInfos = this.GetMatchedInfos(as_KeyPrefix);
        // The observable wrapper is added only when some handler applies, so boards without
        // listeners skip notification.
        if(lk_MatchedInfos.size() != 0) {
        	lk_Blackboard = new ObservableBlackboard(lk_Blackboard, lk_MatchedInfos);
        }
        
        return lk_Blackboard;
    }
    
    @Override
    public TrackedBlackboardInterface GetTracked(String as_KeyPrefix) {
    	TrackedBlackboardInterface lk_Blackboard = this.CreateTracked(as_KeyPrefix);
        
        List<BlackboardChangeHandlerInfo> lk_MatchedInfos = this.GetMatchedInfos(as_KeyPrefix);
        if(lk_MatchedInfos.size() != 0) {
        	lk_Blackboard = new ObservableBlackboard(lk_Blackboard, lk_MatchedInfos);
        }
        
        return lk_Blackboard;
    }

    @Override
    public void AddChangeHandler(String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeTypes,
                                 BlackboardChangeHandler ak_Handler) {
    	BlackboardChangeHandlerInfo lr_HandlerInfo = new BlackboardChangeHandlerInfo(as_KeyPrefix, ae_ChangeTypes, ak_Handler);
    	
    	synchronized(handlerInfos) {
	    	// A handler registered again with the same prefix and types is not added twice,
	    	// because equals compares handler identity, types and prefix.
	    	if(!handlerInfos.contains(lr_HandlerInfo)) {
	    		handlerInfos.add(lr_HandlerInfo);
	    	}
    	}        
    }

    @Override
    public void RemoveChangeHandler(String as_KeyPrefix, EnumSet<BlackboardChangeType> ae_ChangeTypes,
                                    BlackboardChangeHandler ak_Handler) {
    	BlackboardChangeHandlerInfo lr_HandlerInfo = new BlackboardChangeHandlerInfo(as_KeyPrefix, ae_ChangeTypes, ak_Handler);

    	synchronized(handlerInfos) {
	        int li_Index = handlerInfos.indexOf(lr_HandlerInfo);            
	        if(li_Index != -1) {
	        	handlerInfos.remove(li_Index);
	        }
    	}
    }

    @Override
    public void RemoveChangeHandler(BlackboardChangeHandler ak_Handler) {
    	synchronized(handlerInfos) {
	        // Matches are collected first and removed afterwards, because removing during the
	        // for-each would throw ConcurrentModificationException. Every registration of this
	        // handler goes, whatever its prefix or types.
	        List<BlackboardChangeHandlerInfo> lk_RemoveList = new ArrayList<BlackboardChangeHandlerInfo>();
	        for(BlackboardChangeHandlerInfo lr_HandlerInfo : handlerInfos) {
	            if(lr_HandlerInfo.Handler == ak_Handler) {
	            	lk_RemoveList.add(lr_HandlerInfo);
	            }
	        }
	        handlerInfos.removeAll(lk_RemoveList);
    	}
    }
    
    /**
     * Remove all expired records from the synchronized blackboard (if any) and the general blackboard.
     * @throws BlackboardException if removing the expired records fails
     * */
    public void RemoveExpired() throws BlackboardException {
    	// The tracked board is cleaned before the general board from Get(null).
    	if(trackedPrefix != null) {    		
	    	TrackedBlackboardInterface lk_TrackedBlackboard = this.GetTracked(this.trackedPrefix);
	    	lk_TrackedBlackboard.RemoveExpired();	    	
    	}
    	Get(null).RemoveExpired();
    }
    
    /**
     * Determines if the current key in synchronized boards scope
     * @param as_KeyPrefix a key to determine necessity of synchronization
     * @return true if the current key needs to be synchronized
     */
    private boolean NeedTracked(String as_KeyPrefix) {
    	return this.trackedPrefix != null && !StringUtils.isEmpty(as_KeyPrefix)
    			&& as_KeyPrefix.startsWith(this.trackedPrefix);
    }
    
    /**
     * Retrieve all handlers matched to the key and the operations under current key
     * @param as_KeyPrefix a key to check matching
     * @return a list of all matching handlers
     */
    private List<BlackboardChangeHandlerInfo> GetMatchedInfos(String as_KeyPrefix) {
    	List<BlackboardChangeHandlerInfo> lk_MatchedInfos;
    	    	
    	// Reading under the same lock as Add and Remove keeps the copy consistent.
    	synchronized(this.handlerInfos) {
	    	if(this.handlerInfos.size() == 0 || StringUtils.isEmpty(as_KeyPrefix)) {
	    		//No prefix given: all handlers apply unchanged
	    		lk_MatchedInfos = new ArrayList<BlackboardChangeHandlerInfo>(this.handlerInfos);
			} else {
				lk_MatchedInfos = new ArrayList<BlackboardChangeHandlerInfo>(this.handlerInfos.size());
				for(BlackboardChangeHandlerInfo lr_HandlerInfo : this.handlerInfos) {
					if(lr_HandlerInfo.Prefix.startsWith(as_KeyPrefix)) {
						lk_MatchedInfos.add(new BlackboardChangeHandlerInfo(lr_HandlerInfo.Prefix.substring(as_KeyPrefix.length()), lr_HandlerInfo.Types, lr_HandlerInfo.Handler));
					} else if(as_KeyPrefix.startsWith(lr_HandlerInfo.Prefix)) {
						lk_MatchedInfos.add(new BlackboardChangeHandlerInfo("", lr_HandlerInfo.Types, lr_HandlerInfo.Handler));
					}
				}			
			}
	    	
    	}
    	return lk_MatchedInfos;
    }
    
    /**
     * Create non-store synchronized blackboard with given key path
     * @param as_KeyPrefix a key in prefix of all blackboard elements 
     * @return a non-synchronized blackboard in the given prefix of keys
     */
    protected abstract BlackboardInterface Create(String as_KeyPrefix);
	
    /**
     * Create new synchronized blackboard 
     * @param as_KeyPrefix a key in prefix of all blackboard elements
     * @return a synchronized blackboard in the given prefix of keys
     */
	protected abstract TrackedBlackboardInterface CreateTracked(String as_KeyPrefix);
}
