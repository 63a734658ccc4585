/*
 * Carries one request to run an action on a bean, through plain get/set pairs, and executes it by
 * calling the bean's remote runAction method with the action id as the single argument.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.wsm.beans.BeanUtils;

import java.io.Serializable;
import java.rmi.RemoteException;

public final class SynopticAction {
    private int actionId;
    private int beanId;
    private short beanType;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getBeanId() {
        return beanId;
    }

    public void setBeanId(int beanId) {
        this.beanId = beanId;
    }

    public short getBeanType() {
        return beanType;
    }

    public void setBeanType(short beanType) {
        this.beanType = beanType;
    }

    @Override
    public String toString() {
        // The bean type is shown by name through BeanUtils rather than as a number.
        return "SynopticAction[actionId=" + actionId + ", beanId=" + beanId + ", beanType=" + BeanUtils.getTypeName(beanType) + ']';
    }

    public void execute(ClientManager clientManager) throws RemoteException {
        clientManager.executeRemoteMethod(beanId, beanType, "runAction", new Serializable[] {actionId});
    }
}
