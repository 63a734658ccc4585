// Stand-in for the WSM client library's axs.client.ClientManager: what the operator's session asks of the WSM server.
package axs.client;

import axs.wsm.beans.OperatorBean;
import axs.wsm.beans.ProfileBean;
import axs.wsm.beans.StationBean;
import axs.wsm.data.query.Filter;
import axs.wsm.descriptor.ControllableDescriptor;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;

public interface ClientManager {

	OperatorBean getOperator();

	ProfileBean getProfile();

	StationBean getStation();

	<T> Collection<T> alarmList(Filter filter) throws RemoteException;

	<T> Collection<T> readDescriptor(short type) throws RemoteException;

	<T> Collection<T> readDescriptor(short type, Filter filter) throws RemoteException;

	<T> Collection<T> readBean(short type, Filter filter) throws RemoteException;

	Object readBean(int id, short type) throws RemoteException;

	ControllableDescriptor getControllableDescriptor(int id) throws RemoteException;

	Object executeRemoteMethod(int id, short type, String method, Serializable[] args) throws RemoteException;
}
