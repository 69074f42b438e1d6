package com.lanraria.siteremote.blackboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.Duration;

/**
 * Wraps a board and tells the matching change handlers about every change made through it. The
 * handler prefixes are relative to the wrapped board, like the keys.
 */
public class ObservableBlackboard implements TrackedBlackboardInterface {

	private final BlackboardInterface blackboard;
	private final List<BlackboardChangeHandlerInfo> handlerInfos;

	/**
	 * @param ak_Blackboard the board to wrap; the tracked methods need a tracked board
	 * @param ak_HandlerInfos the handlers matching the board's prefix
	 */
	public ObservableBlackboard(BlackboardInterface ak_Blackboard, List<BlackboardChangeHandlerInfo> ak_HandlerInfos) {
		if (ak_Blackboard == null)
			throw new IllegalArgumentException("ak_Blackboard");
		if (ak_HandlerInfos == null)
			throw new IllegalArgumentException("ak_HandlerInfos");
		blackboard = ak_Blackboard;
		handlerInfos = ak_HandlerInfos;
	}

	private void OnChanged(BlackboardChangeType ae_Type, String as_Key, Expirable ak_OldValue, Expirable ak_NewValue) {
		for (BlackboardChangeHandlerInfo lr_Info : handlerInfos) {
			if (lr_Info.IsKeyMatched(ae_Type, as_Key)) {
				lr_Info.Handler.onChanged(this, ae_Type, as_Key, ak_OldValue, ak_NewValue);
			}
		}
	}

	@Override
	public void Set(String as_Key, Expirable aa_Item) throws BlackboardException {
		Expirable lk_Old = blackboard.GetN(as_Key);
		blackboard.Set(as_Key, aa_Item);
		OnChanged(BlackboardChangeType.AddOrModify, as_Key, lk_Old, aa_Item);
	}

	@Override
	public void Set(String as_Key, Object aa_Item, Duration aa_Timeout) throws BlackboardException {
		Expirable lk_Old = blackboard.GetN(as_Key);
		blackboard.Set(as_Key, aa_Item, aa_Timeout);
		// The expiration time is taken inside the wrapped board, so the entry is read back.
		OnChanged(BlackboardChangeType.AddOrModify, as_Key, lk_Old, blackboard.GetN(as_Key));
	}

	@Override
	public void SetValue(String as_Key, Object aa_Value) throws BlackboardException {
		Expirable lk_Old = blackboard.GetN(as_Key);
		blackboard.SetValue(as_Key, aa_Value);
		OnChanged(BlackboardChangeType.AddOrModify, as_Key, lk_Old, new Expirable(aa_Value, Expirable.NeverExpiredTime));
	}

	@Override
	public boolean CmpNSetValue(String as_Key, Object newItem) throws BlackboardException {
		Expirable lk_Old = blackboard.GetN(as_Key);
		boolean lb_Changed = blackboard.CmpNSetValue(as_Key, newItem);
		// An unchanged value is not reported.
		if (lb_Changed)
			OnChanged(BlackboardChangeType.AddOrModify, as_Key, lk_Old, new Expirable(newItem, Expirable.NeverExpiredTime));
		return lb_Changed;
	}

	@Override
	public Expirable GetN(String as_Key) {
		return blackboard.GetN(as_Key);
	}

	@Override
	public <T> T GetNValue(String as_Key) {
		return blackboard.GetNValue(as_Key);
	}

	@Override
	public boolean TryGet(String as_Key, Ref<Expirable> ao_Item) {
		return blackboard.TryGet(as_Key, ao_Item);
	}

	@Override
	public <TValue> boolean TryGetValue(String as_Key, Ref<TValue> ao_Value) {
		return blackboard.TryGetValue(as_Key, ao_Value);
	}

	@Override
	public boolean ContainsKey(String key) {
		return blackboard.ContainsKey(key);
	}

	@Override
	public Collection<String> Keys() {
		return blackboard.Keys();
	}

	@Override
	public Collection<Expirable> Values() throws BlackboardException {
		return blackboard.Values();
	}

	@Override
	public Iterable<BlackboardPair> FindAll(String as_KeySearchPattern) throws BlackboardException {
		return blackboard.FindAll(as_KeySearchPattern);
	}

	@Override
	public void Remove(String as_Key) {
		Expirable lk_Old = blackboard.GetN(as_Key);
		blackboard.Remove(as_Key);
		// Removing a missing key is not reported.
		if (lk_Old != null)
			OnChanged(BlackboardChangeType.Remove, as_Key, lk_Old, null);
	}

	@Override
	public void RemoveAll(String keySearchPattern) throws BlackboardException {
		Iterable<BlackboardPair> lk_Removed = blackboard.FindAll(keySearchPattern);
		blackboard.RemoveAll(keySearchPattern);
		for (BlackboardPair lr_Pair : lk_Removed)
			OnChanged(BlackboardChangeType.Remove, lr_Pair.Key, lr_Pair.Value, null);
	}

	@Override
	public Iterable<BlackboardPair> FindExpired() throws BlackboardException {
		return blackboard.FindExpired();
	}

	@Override
	public void RemoveExpired() throws BlackboardException {
		Iterable<BlackboardPair> lk_Expired = blackboard.FindExpired();
		blackboard.RemoveExpired();
		for (BlackboardPair lr_Pair : lk_Expired)
			OnChanged(BlackboardChangeType.Expired, lr_Pair.Key, lr_Pair.Value, null);
	}

	@Override
	public void ApplyChanges(long ai_Version, Iterable<BlackboardPair> ak_Changes) throws BlackboardException {
		// The old entries are read before the changes are written in one transaction.
		List<Expirable> lk_OldValues = new ArrayList<Expirable>();
		for (BlackboardPair lr_Pair : ak_Changes)
			lk_OldValues.add(blackboard.GetN(lr_Pair.Key));

		blackboard.ApplyChanges(ai_Version, ak_Changes);

		int li_Index = 0;
		for (BlackboardPair lr_Pair : ak_Changes) {
			Expirable lk_Old = lk_OldValues.get(li_Index++);
			// A null value removes the key.
			if (lr_Pair.Value.Value == null) {
				if (lk_Old != null)
					OnChanged(BlackboardChangeType.Remove, lr_Pair.Key, lk_Old, null);
			} else {
				OnChanged(BlackboardChangeType.AddOrModify, lr_Pair.Key, lk_Old, lr_Pair.Value);
			}
		}
	}

	@Override
	public boolean TryGetAppliedVersion(Ref<Long> outVersion) {
		return blackboard.TryGetAppliedVersion(outVersion);
	}

	@Override
	public void RemoveAppliedVersion() {
		blackboard.RemoveAppliedVersion();
	}

	@Override
	public boolean TryGetChanges(Long ai_MinVersionExclusive, Ref<Long> outVersion, Ref<Collection<BlackboardPair>> outPairs) {
		return ((TrackedBlackboardInterface) blackboard).TryGetChanges(ai_MinVersionExclusive, outVersion, outPairs);
	}

	@Override
	public int RemoveDeletionChanges(Long aiVersionMax) {
		return ((TrackedBlackboardInterface) blackboard).RemoveDeletionChanges(aiVersionMax);
	}

	@Override
	public void Close() {
		blackboard.Close();
	}
}
