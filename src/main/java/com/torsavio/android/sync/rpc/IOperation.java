/*
 * Binder interface for one long-running operation that lives in another process: the caller starts
 * or cancels it, waits on join, reads its result or state, and sets an observer. Stub receives
 * transactions and calls the implementing object, while Proxy turns each call into a transaction
 * on a remote binder, and asInterface chooses between the two. Every request begins with the
 * interface token, and every reply begins with an exception marker before any value, so Proxy and
 * Stub must write and read in the same order for each transaction code.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IOperation extends IInterface {
	public abstract static class Stub extends Binder implements IOperation {
		private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.IOperation";

		/**
		 * Registering this object under the descriptor lets queryLocalInterface return it, so a
		 * caller in the same process gets the object itself and no parcel is built.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IOperation interface, generating a
		 * proxy if needed.
		 */
		public static IOperation asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A local IOperation is returned as is; any other binder is wrapped in a Proxy that
			// marshals every call.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IOperation))) {
				return ((IOperation) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Binder's own descriptor query, answered without checking a token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_start: {
				// Rejects a request whose token is not this descriptor before the call runs.
				data.enforceInterface(DESCRIPTOR);
				this.start();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancel: {
				data.enforceInterface(DESCRIPTOR);
				this.cancel();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_join: {
				data.enforceInterface(DESCRIPTOR);
				// The reply is only written once join returns, so the remote caller waits that
				// long.
				writeResult(reply, this.join());
				return true;
			}
			case TRANSACTION_getResult: {
				data.enforceInterface(DESCRIPTOR);
				writeResult(reply, this.getResult());
				return true;
			}
			case TRANSACTION_getState: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getState();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setObserver: {
				data.enforceInterface(DESCRIPTOR);
				IOperationObserver _arg0;
				// The observer arrives as a binder and is turned back into an IOperationObserver
				// by its own Stub.
				_arg0 = IOperationObserver.Stub.asInterface((data.readStrongBinder()));
				this.setObserver(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * A result is written as a presence flag, 1 then the parcelable or 0 for null;
		 * callForResult reads the same flag, so a null result comes back as null.
		 */
		private static void writeResult(Parcel reply, OperationResult _result) {
			reply.writeNoException();
			if ((_result != null)) {
				reply.writeInt(1);
				_result.writeToParcel(reply,
						Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
		}

		/**
		 * Codes run from FIRST_CALL_TRANSACTION plus 0 to 5, and Proxy and Stub must agree on
		 * them, so renumbering breaks calls between builds that differ.
		 */
		static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_join = (IBinder.FIRST_CALL_TRANSACTION + 2);

		static final int TRANSACTION_getResult = (IBinder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 4);

		static final int TRANSACTION_setObserver = (IBinder.FIRST_CALL_TRANSACTION + 5);

		private static class Proxy implements IOperation {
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

			public void start() throws RemoteException {
				call(Stub.TRANSACTION_start);
			}

			public void cancel() throws RemoteException {
				call(Stub.TRANSACTION_cancel);
			}

			public OperationResult join() throws RemoteException {
				return callForResult(Stub.TRANSACTION_join);
			}

			public OperationResult getResult() throws RemoteException {
				return callForResult(Stub.TRANSACTION_getResult);
			}

			public int getState() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				// Both parcels come from the pool and are recycled in finally, even when transact
				// or readException throws.
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getState, _data, _reply, 0);
					// Rethrows an exception the remote side reported, before the state is read.
					_reply.readException();
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setObserver(IOperationObserver observer)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data
							.writeStrongBinder((((observer != null)) ? (observer
									.asBinder())
									: (null)));
					mRemote.transact(Stub.TRANSACTION_setObserver, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			private void call(int code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			private OperationResult callForResult(int code)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
					// A flag of 0 means the remote returned null; otherwise
					// OperationResult.CREATOR rebuilds the result.
					if ((0 != _reply.readInt())) {
						return OperationResult.CREATOR.createFromParcel(_reply);
					}
					return null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/**
	 * Queues the operation for execution.
	 */
	public void start() throws RemoteException;

	/**
	 * Cancels the operation if it is waiting or running.
	 */
	public void cancel() throws RemoteException;

	/**
	 * Waits for the operation to complete and returns its result.
	 */
	public OperationResult join() throws RemoteException;

	public OperationResult getResult() throws RemoteException;

	public int getState() throws RemoteException;

	/**
	 * Registers an observer notified when the operation communicates, retries
	 * or completes.
	 */
	public void setObserver(IOperationObserver observer) throws RemoteException;
}
