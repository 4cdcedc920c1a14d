/*
 * Binder interface through which a remote party reports an operation's progress to an observer:
 * communicating, completed, or being retried with a status. Stub is the receiving side, which
 * decodes transactions in onTransact and calls the implementation. Proxy is the sending side,
 * which packs arguments into a Parcel and blocks on transact. Both sides must agree on the
 * descriptor, the transaction codes and the order in which arguments are written and read.
 */
package com.torsavio.android.sync.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOperationObserver extends IInterface {
	public abstract static class Stub extends Binder implements
			IOperationObserver {
		/**
		 * Every proxy call writes this as the interface token, and enforceInterface in onTransact
		 * checks it, so a mismatch on either side makes the call fail.
		 */
		private static final String DESCRIPTOR = "com.torsavio.android.sync.rpc.IOperationObserver";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IOperationObserver interface,
		 * generating a proxy if needed.
		 */
		public static IOperationObserver asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// In the same process the binder is the Stub itself, so it is returned directly and
			// calls skip parceling; across processes a Proxy wraps the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IOperationObserver))) {
				return ((IOperationObserver) iin);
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
			case TRANSACTION_communicating: {
				data.enforceInterface(DESCRIPTOR);
				IOperation _arg0;
				// A null binder written by the proxy comes back as a null operation, since
				// asInterface returns null for null.
				_arg0 = IOperation.Stub.asInterface((data.readStrongBinder()));
				this.communicating(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_completed: {
				data.enforceInterface(DESCRIPTOR);
				IOperation _arg0;
				_arg0 = IOperation.Stub.asInterface((data.readStrongBinder()));
				this.completed(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_retryCommunicating: {
				data.enforceInterface(DESCRIPTOR);
				IOperation _arg0;
				_arg0 = IOperation.Stub.asInterface((data.readStrongBinder()));
				int _arg1;
				// Arguments are read in the order the proxy wrote them: the operation binder
				// first, then the status int.
				_arg1 = data.readInt();
				this.retryCommunicating(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and must stay in step with the proxy; reordering
		 * them would route one callback to another method.
		 */
		static final int TRANSACTION_communicating = (IBinder.FIRST_CALL_TRANSACTION + 0);

		static final int TRANSACTION_completed = (IBinder.FIRST_CALL_TRANSACTION + 1);

		static final int TRANSACTION_retryCommunicating = (IBinder.FIRST_CALL_TRANSACTION + 2);

		private static class Proxy implements IOperationObserver {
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

			/**
			 * Notifies the remote observer that an operation is communicating.
			 * 
			 * @param operation
			 *            The operation that is communicating.
			 */
			public void communicating(IOperation operation)
					throws RemoteException {
				// Parcels come from a shared pool and are recycled in finally, even if transact
				// throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data
							.writeStrongBinder((((operation != null)) ? (operation
									.asBinder())
									: (null)));
					// Flag 0 makes this a two-way call, so the caller waits until the observer's
					// method returns.
					mRemote.transact(Stub.TRANSACTION_communicating, _data,
							_reply, 0);
					// Rethrows on this side any exception the remote side recorded in the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Notifies the remote observer that an operation has completed.
			 * 
			 * @param operation
			 *            The operation that has completed.
			 */
			public void completed(IOperation operation) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data
							.writeStrongBinder((((operation != null)) ? (operation
									.asBinder())
									: (null)));
					mRemote.transact(Stub.TRANSACTION_completed, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Notifies the remote observer that an operation is being
			 * re-attempted.
			 * 
			 * @param operation
			 *            The operation that will be re-attempted.
			 * @param status
			 *            The retry type.
			 */
			public void retryCommunicating(IOperation operation, int status)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data
							.writeStrongBinder((((operation != null)) ? (operation
									.asBinder())
									: (null)));
					_data.writeInt(status);
					mRemote.transact(Stub.TRANSACTION_retryCommunicating,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void communicating(IOperation operation) throws RemoteException;

	/**
	 * Called when an operation has completed.
	 */
	public void completed(IOperation operation) throws RemoteException;

	public void retryCommunicating(IOperation operation, int status)
			throws RemoteException;
}
