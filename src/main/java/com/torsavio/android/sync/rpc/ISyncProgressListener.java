/*
 * Defines a Binder callback by which a sync run reports its progress: state changes, the estimated
 * number of changes for a dataclass, and each item received or sent. Stub is the receiving side:
 * an implementation subclasses it, and onTransact unpacks each incoming transaction code and calls
 * the matching method. asInterface turns an IBinder into a callable listener: either the
 * same-process Stub itself, or a Proxy that packs each call into a Parcel and sends it with
 * transact. Proxy and Stub must agree on the interface token, the transaction codes and the order
 * in which arguments are written and read.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISyncProgressListener extends IInterface {
	public abstract static class Stub extends Binder implements
			ISyncProgressListener {
		private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.ISyncProgressListener";

		public Stub() {
			// Attaching under DESCRIPTOR lets queryLocalInterface in asInterface return this
			// object inside the same process, so local calls skip the parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISyncProgressListener interface,
		 * generating a proxy if needed.
		 */
		public static ISyncProgressListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// For a remote binder queryLocalInterface returns null, so a Proxy is created around
			// it.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISyncProgressListener))) {
				return ((ISyncProgressListener) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Lets a caller ask for the descriptor; this code carries no interface token, so none
			// is enforced.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_stateChanged: {
				// enforceInterface throws a SecurityException when the token the Proxy wrote first
				// does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				this.stateChanged(data.readInt());
				// Marks a normal return, so readException on the Proxy side returns without
				// throwing.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_receivedChangesEstimation: {
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in the order the Proxy writes them: the string first, then
				// the int.
				String _arg0;
				_arg0 = data.readString();
				int _arg1;
				_arg1 = data.readInt();
				this.receivedChangesEstimation(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_receivingItem: {
				data.enforceInterface(DESCRIPTOR);
				this.receivingItem(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendingItem: {
				data.enforceInterface(DESCRIPTOR);
				this.sendingItem(data.readString());
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled here go to Binder, which answers its own system transactions and
			// returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each method's code is FIRST_CALL_TRANSACTION plus its position; the Proxy sends these
		 * same constants that the switch above tests.
		 */
		static final int TRANSACTION_stateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_receivedChangesEstimation = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_receivingItem = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_sendingItem = (IBinder.FIRST_CALL_TRANSACTION + 3);

		private static class Proxy implements ISyncProgressListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				// Returns the remote binder, so passing a Proxy to another process hands over the
				// underlying binder and not the Proxy.
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void stateChanged(int newState) throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, even when transact
				// throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(newState);
					// Flags 0 make the call synchronous: it blocks until the Stub's method has
					// returned and the reply is filled.
					mRemote.transact(Stub.TRANSACTION_stateChanged, _data,
							_reply, 0);
					// Rethrows an exception that the Stub side wrote into the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void receivedChangesEstimation(String dataClassName,
					int changesCount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(dataClassName);
					_data.writeInt(changesCount);
					mRemote.transact(Stub.TRANSACTION_receivedChangesEstimation,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void receivingItem(String dataClassName)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(dataClassName);
					mRemote.transact(Stub.TRANSACTION_receivingItem, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void sendingItem(String dataClassName)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(dataClassName);
					mRemote.transact(Stub.TRANSACTION_sendingItem, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Called when the sync state changes.
	 */
	public void stateChanged(int newState) throws RemoteException;

	/**
	 * Called with the number of changes the server announced for a dataclass.
	 */
	public void receivedChangesEstimation(String dataClassName, int changesCount)
			throws RemoteException;

	/**
	 * Called for each item received for a dataclass.
	 */
	public void receivingItem(String dataClassName) throws RemoteException;

	/**
	 * Called for each item sent for a dataclass.
	 */
	public void sendingItem(String dataClassName) throws RemoteException;
}
