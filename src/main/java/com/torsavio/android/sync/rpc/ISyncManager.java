/*
 * Binder interface of the sync service. Nineteen of its twenty-two calls take a configuration map
 * and hand back an IOperation binder, and through that binder the work is started, joined or
 * cancelled. The other three, getDataclassStatistics, doGeneratePIN and getDeviceMode, return
 * their values directly. Stub unpacks each transaction and calls the implementation, and Proxy
 * packs each call. For map calls, the Stub side uses readMap and writeOperation and the Proxy side
 * uses operation, so the layout is always the same: the token, then the map, then a listener
 * binder only for doSynchronize. The reply holds an exception marker and then the operation
 * binder.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface ISyncManager extends IInterface {
	public abstract static class Stub extends Binder implements ISyncManager {
		private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.ISyncManager";

		/**
		 * Lets queryLocalInterface return this object, so callers in the same process skip
		 * marshalling.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISyncManager interface, generating a
		 * proxy if needed.
		 */
		public static ISyncManager asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A local ISyncManager is used directly; any other binder gets a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISyncManager))) {
				return ((ISyncManager) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Each map call checks its token inside readMap and answers through writeOperation,
			// which returns true so the reply is sent.
			case TRANSACTION_doApplySettings:
				return writeOperation(reply, this.doApplySettings(readMap(data)));
			case TRANSACTION_doCheckAccount:
				return writeOperation(reply, this.doCheckAccount(readMap(data)));
			case TRANSACTION_doCheckUpdates:
				return writeOperation(reply, this.doCheckUpdates(readMap(data)));
			case TRANSACTION_doProvision:
				return writeOperation(reply, this.doProvision(readMap(data)));
			case TRANSACTION_doResetApp:
				return writeOperation(reply, this.doResetApp(readMap(data)));
			case TRANSACTION_doRemoveAccount:
				return writeOperation(reply, this.doRemoveAccount(readMap(data)));
			case TRANSACTION_doUpdateExistingAccountAssociation:
				return writeOperation(reply, this.doUpdateExistingAccountAssociation(readMap(data)));
			case TRANSACTION_doSynchronize: {
				// The map is read before the listener binder because Proxy.operation writes them
				// in that order.
				Map _arg0 = readMap(data);
				ISyncProgressListener _arg1;
				// A null binder here means the caller passed no progress listener.
				_arg1 = ISyncProgressListener.Stub.asInterface((data.readStrongBinder()));
				return writeOperation(reply, this.doSynchronize(_arg0, _arg1));
			}
			case TRANSACTION_doUndoSettings:
				return writeOperation(reply, this.doUndoSettings(readMap(data)));
			case TRANSACTION_doUpdateApp:
				return writeOperation(reply, this.doUpdateApp(readMap(data)));
			case TRANSACTION_doChangePin:
				return writeOperation(reply, this.doChangePin(readMap(data)));
			case TRANSACTION_doRequestPin:
				return writeOperation(reply, this.doRequestPin(readMap(data)));
			case TRANSACTION_getDataclassStatistics: {
				data.enforceInterface(DESCRIPTOR);
				boolean _arg0;
				// The flag travels as an int, any nonzero value meaning true, which matches the 1
				// or 0 that the proxy writes.
				_arg0 = (0 != data.readInt());
				String _arg1;
				_arg1 = data.readString();
				String[] _result = this.getDataclassStatistics(_arg0, _arg1);
				reply.writeNoException();
				// writeStringArray keeps a null array apart from an empty one, and the proxy's
				// createStringArray reads a null array back as null.
				reply.writeStringArray(_result);
				return true;
			}
			case TRANSACTION_doModifyAttribues:
				return writeOperation(reply, this.doModifyAttribues(readMap(data)));
			case TRANSACTION_doRetrieveAttribues:
				return writeOperation(reply, this.doRetrieveAttribues(readMap(data)));
			case TRANSACTION_doWsgProvision:
				return writeOperation(reply, this.doWsgProvision(readMap(data)));
			case TRANSACTION_doRemoveAccountAssociation:
				return writeOperation(reply, this.doRemoveAccountAssociation(readMap(data)));
			case TRANSACTION_doCreateAssociateAccountToken:
				return writeOperation(reply, this.doCreateAssociateAccountToken(readMap(data)));
			case TRANSACTION_doGeneratePIN: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.doGeneratePIN();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_doUpdateNativeMDN:
				return writeOperation(reply, this.doUpdateNativeMDN(readMap(data)));
			case TRANSACTION_doRefershDeviceConfig:
				return writeOperation(reply, this.doRefershDeviceConfig(readMap(data)));
			case TRANSACTION_getDeviceMode: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.getDeviceMode();
				reply.writeNoException();
				// The boolean is sent as 1 or 0, and the proxy reads any nonzero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Codes not listed here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Checks the interface token and reads an "in Map" argument. */
		private Map readMap(Parcel data) {
			// The token comes first in the parcel, so it is checked before the map; a mismatch
			// throws instead of reading a foreign layout.
			data.enforceInterface(DESCRIPTOR);
			// readHashMap needs a class loader to rebuild values of Parcelable or Serializable
			// types; the stub's own loader is used, so such classes must be visible to it.
			ClassLoader cl = this.getClass().getClassLoader();
			return data.readHashMap(cl);
		}

		private static boolean writeOperation(Parcel reply, IOperation _result) {
			reply.writeNoException();
			// A null operation goes out as a null binder, and IOperation.Stub.asInterface on the
			// proxy side turns that back into null.
			reply.writeStrongBinder((((_result != null)) ? (_result.asBinder())
					: (null)));
			return true;
		}

		/**
		 * Codes run from FIRST_CALL_TRANSACTION plus 0 to 21, one per call, and both ends must
		 * agree on them.
		 */
		static final int TRANSACTION_doApplySettings = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_doCheckAccount = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_doCheckUpdates = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_doProvision = (IBinder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_doResetApp = (IBinder.FIRST_CALL_TRANSACTION + 4);

		static final int TRANSACTION_doRemoveAccount = (IBinder.FIRST_CALL_TRANSACTION + 5);

		static final int TRANSACTION_doUpdateExistingAccountAssociation = (IBinder.FIRST_CALL_TRANSACTION + 6);

		/**
		 * operation compares against this code to decide whether to append the listener binder.
		 */
		static final int TRANSACTION_doSynchronize = (IBinder.FIRST_CALL_TRANSACTION + 7);

		static final int TRANSACTION_doUndoSettings = (IBinder.FIRST_CALL_TRANSACTION + 8);

		static final int TRANSACTION_doUpdateApp = (IBinder.FIRST_CALL_TRANSACTION + 9);

		static final int TRANSACTION_doChangePin = (IBinder.FIRST_CALL_TRANSACTION + 10);

		static final int TRANSACTION_doRequestPin = (IBinder.FIRST_CALL_TRANSACTION + 11);

		static final int TRANSACTION_getDataclassStatistics = (IBinder.FIRST_CALL_TRANSACTION + 12);

		static final int TRANSACTION_doModifyAttribues = (IBinder.FIRST_CALL_TRANSACTION + 13);

		static final int TRANSACTION_doRetrieveAttribues = (IBinder.FIRST_CALL_TRANSACTION + 14);

		static final int TRANSACTION_doWsgProvision = (IBinder.FIRST_CALL_TRANSACTION + 15);

		static final int TRANSACTION_doRemoveAccountAssociation = (IBinder.FIRST_CALL_TRANSACTION + 16);

		static final int TRANSACTION_doCreateAssociateAccountToken = (IBinder.FIRST_CALL_TRANSACTION + 17);

		static final int TRANSACTION_doGeneratePIN = (IBinder.FIRST_CALL_TRANSACTION + 18);

		static final int TRANSACTION_doUpdateNativeMDN = (IBinder.FIRST_CALL_TRANSACTION + 19);

		static final int TRANSACTION_doRefershDeviceConfig = (IBinder.FIRST_CALL_TRANSACTION + 20);

		static final int TRANSACTION_getDeviceMode = (IBinder.FIRST_CALL_TRANSACTION + 21);

		private static class Proxy implements ISyncManager {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public IOperation doApplySettings(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doApplySettings, configuration, null);
			}

			public IOperation doCheckAccount(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doCheckAccount, configuration, null);
			}

			public IOperation doCheckUpdates(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doCheckUpdates, configuration, null);
			}

			public IOperation doProvision(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doProvision, configuration, null);
			}

			public IOperation doResetApp(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doResetApp, configuration, null);
			}

			public IOperation doRemoveAccount(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doRemoveAccount, configuration, null);
			}

			public IOperation doUpdateExistingAccountAssociation(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doUpdateExistingAccountAssociation, configuration, null);
			}

			public IOperation doSynchronize(Map configuration,
					ISyncProgressListener progressListener) throws RemoteException {
				return operation(Stub.TRANSACTION_doSynchronize, configuration,
						(((progressListener != null)) ? (progressListener.asBinder()) : (null)));
			}

			public IOperation doUndoSettings(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doUndoSettings, configuration, null);
			}

			public IOperation doUpdateApp(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doUpdateApp, configuration, null);
			}

			public IOperation doChangePin(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doChangePin, configuration, null);
			}

			public IOperation doRequestPin(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doRequestPin, configuration, null);
			}

			public String[] getDataclassStatistics(boolean force,
					String accountName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				// Both parcels are recycled in finally, even when transact or readException
				// throws.
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Encodes the flag as 1 or 0 because the Stub reads an int and treats any
					// nonzero value as true.
					_data.writeInt(((force) ? (1) : (0)));
					_data.writeString(accountName);
					mRemote.transact(Stub.TRANSACTION_getDataclassStatistics,
							_data, _reply, 0);
					// Rethrows an exception reported by the remote side before the array is read.
					_reply.readException();
					return _reply.createStringArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public IOperation doModifyAttribues(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doModifyAttribues, configuration, null);
			}

			public IOperation doRetrieveAttribues(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doRetrieveAttribues, configuration, null);
			}

			public IOperation doWsgProvision(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doWsgProvision, configuration, null);
			}

			public IOperation doRemoveAccountAssociation(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doRemoveAccountAssociation, configuration, null);
			}

			public IOperation doCreateAssociateAccountToken(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doCreateAssociateAccountToken, configuration, null);
			}

			public String doGeneratePIN() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_doGeneratePIN, _data,
							_reply, 0);
					_reply.readException();
					// The PIN string comes straight from the reply, with no IOperation in between.
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public IOperation doUpdateNativeMDN(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doUpdateNativeMDN, configuration, null);
			}

			public IOperation doRefershDeviceConfig(Map configuration) throws RemoteException {
				return operation(Stub.TRANSACTION_doRefershDeviceConfig, configuration, null);
			}

			public boolean getDeviceMode() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDeviceMode, _data,
							_reply, 0);
					_reply.readException();
					// Any nonzero int reads as true.
					return (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Sends an "in Map" argument, and the listener binder of
			 * doSynchronize, and reads back the operation.
			 */
			private IOperation operation(int code, Map configuration,
					IBinder listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeMap writes each entry with Parcel's generic value encoding, and a value
					// of a type Parcel cannot write makes it throw before anything is sent.
					_data.writeMap(configuration);
					// Only the doSynchronize case in Stub reads a binder after the map, so the
					// listener is written for that code alone.
					if (code == Stub.TRANSACTION_doSynchronize) {
						_data.writeStrongBinder(listener);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
					// The binder is wrapped by IOperation.Stub.asInterface: a null binder stays
					// null, an operation in this process comes back as the object itself, and any
					// other operation comes back as a Proxy.
					return IOperation.Stub.asInterface(_reply.readStrongBinder());
				} finally {
					// Recycled in finally so that a failed transact does not leak pooled parcels.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public IOperation doApplySettings(Map configuration) throws RemoteException;

	public IOperation doCheckAccount(Map configuration) throws RemoteException;

	public IOperation doCheckUpdates(Map configuration) throws RemoteException;

	public IOperation doProvision(Map configuration) throws RemoteException;

	public IOperation doResetApp(Map configuration) throws RemoteException;

	public IOperation doRemoveAccount(Map configuration) throws RemoteException;

	public IOperation doUpdateExistingAccountAssociation(Map configuration)
			throws RemoteException;

	/**
	 * A null progressListener is sent as a null binder.
	 */
	public IOperation doSynchronize(Map configuration,
			ISyncProgressListener progressListener) throws RemoteException;

	public IOperation doUndoSettings(Map configuration) throws RemoteException;

	public IOperation doUpdateApp(Map configuration) throws RemoteException;

	public IOperation doChangePin(Map configuration) throws RemoteException;

	public IOperation doRequestPin(Map configuration) throws RemoteException;

	/**
	 * Returns the statistics of the contacts dataclass of an account, or null.
	 */
	public String[] getDataclassStatistics(boolean force, String accountName)
			throws RemoteException;

	public IOperation doModifyAttribues(Map configuration) throws RemoteException;

	public IOperation doRetrieveAttribues(Map configuration) throws RemoteException;

	public IOperation doWsgProvision(Map configuration) throws RemoteException;

	public IOperation doRemoveAccountAssociation(Map configuration)
			throws RemoteException;

	public IOperation doCreateAssociateAccountToken(Map configuration)
			throws RemoteException;

	/**
	 * Takes no arguments and returns its string directly rather than through an IOperation.
	 */
	public String doGeneratePIN() throws RemoteException;

	public IOperation doUpdateNativeMDN(Map configuration) throws RemoteException;

	public IOperation doRefershDeviceConfig(Map configuration)
			throws RemoteException;

	/**
	 * Carried over the binder as an int, with any nonzero value meaning true.
	 */
	public boolean getDeviceMode() throws RemoteException;
}
