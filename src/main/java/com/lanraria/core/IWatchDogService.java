package com.lanraria.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The watchdog service's binder interface, written out by hand in the form the aidl tool gives:
 * the kiosk pings the service, reports a responsive UI as a heartbeat, and pauses or resumes the
 * watching.
 */
public interface IWatchDogService extends IInterface {

	/**
	 * Fails with a RemoteException when the service's process is gone.
	 */
	void ping() throws RemoteException;

	void heartbeat() throws RemoteException;

	void pause() throws RemoteException;

	void resume() throws RemoteException;

	abstract class Stub extends Binder implements IWatchDogService {
		private static final String DESCRIPTOR = "com.lanraria.core.IWatchDogService";
		static final int TRANSACTION_ping = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_heartbeat = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IWatchDogService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IWatchDogService)
				return (IWatchDogService) local;
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_ping:
			case TRANSACTION_heartbeat:
			case TRANSACTION_pause:
			case TRANSACTION_resume:
				data.enforceInterface(DESCRIPTOR);
				if (code == TRANSACTION_ping)
					ping();
				else if (code == TRANSACTION_heartbeat)
					heartbeat();
				else if (code == TRANSACTION_pause)
					pause();
				else
					resume();
				reply.writeNoException();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IWatchDogService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private void call(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void ping() throws RemoteException {
				call(TRANSACTION_ping);
			}

			@Override
			public void heartbeat() throws RemoteException {
				call(TRANSACTION_heartbeat);
			}

			@Override
			public void pause() throws RemoteException {
				call(TRANSACTION_pause);
			}

			@Override
			public void resume() throws RemoteException {
				call(TRANSACTION_resume);
			}
		}
	}
}
