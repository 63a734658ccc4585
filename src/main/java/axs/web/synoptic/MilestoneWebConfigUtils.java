/*
 * Builds a string map of connection parameters for a camera and the recorder that is its parent.
 * Each method reads the camera bean and then the recorder bean, and stores address, user,
 * decrypted password and port. For a SOAP recorder it first obtains a token, then asks
 * MilestoneUtils for the camera configuration. MilestoneUtils reports results and errors through
 * keys of that same map. A reported status error or exception empties the map, and a missing
 * cameraHash adds an error entry instead. The two public methods differ in bean types, port source
 * and how SOAP is chosen.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.gui.util.VcrAxessVideoSettings;
import axs.util.video.MilestoneUtils;
import axs.wsm.beans.ExtCameraBean;
import axs.wsm.beans.ExtCameraControllableBean;
import axs.wsm.beans.ExtVcrControllableBean;
import axs.wsm.beans.ExtVcrSpectivaBean;
import axs.wsm.core.WSM;
import axs.wsm.data.query.IdFilter;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

public class MilestoneWebConfigUtils {

    private static final Logger logger = Logger.getLogger("synoptic.MilestoneWebConfigUtils");

    /**
     * return the configuration of the milestone camera
     *
     * @param controllableId is the id of the milestone controllable
     * @param manager  is the session manager
     * @param milestoneStrings is the resource bundle with Milestone language strings
     * @return the  HashMap with all parameters for communication with Milestone server and camera
     */
    public static HashMap<String, String> getConfigurationsControllable(final int controllableId, final ClientManager manager, ResourceBundle milestoneStrings) throws RemoteException {
        ExtVcrControllableBean milestoneVcr = null;
        final HashMap<String, String> properties = new HashMap<String, String>();
        logger.debug("Get configuration");
        // The bean is cast directly, so a bean of another class at that id throws
        // ClassCastException.
        final ExtCameraControllableBean camera = (ExtCameraControllableBean) manager.readBean(controllableId, (short) 178);
        properties.put("cameraName", camera.getName());
        // The recorder is found by the camera's parent id and only the first match is used. With
        // no match, the map returned holds only cameraName.
        final Collection<?> spectivas = manager.readBean((short) 171, new IdFilter(camera.getParentId()));
        if (!spectivas.isEmpty()) {
            milestoneVcr = (ExtVcrControllableBean) spectivas.iterator().next();
            properties.put("adress", milestoneVcr.getIpAddress());
            properties.put("user", milestoneVcr.getImageServerLogin());
            // The decrypted text is trimmed of surrounding whitespace before it is stored.
            properties.put("password", decrypt(milestoneVcr.getImageServerPassword()).trim());
            properties.put("port", Integer.toString(milestoneVcr.getImageSeverPort()));
            final VcrAxessVideoSettings axessVideoSettings = new VcrAxessVideoSettings();
            // Fills the settings object from the cached configuration; it supplies the SOAP port
            // and the socket timeout used below.
            WSM.getCachedConfiguration(VcrAxessVideoSettings.CFG_SETTINGS_NAME, axessVideoSettings);
            boolean soap=false;
            // A recorder of VCR type 1 takes the SOAP path: a token request with the SOAP port and
            // a fresh random GUID. Its outcome is read back from the map, and the soap flag is
            // passed on.
            if(milestoneVcr.getVcrType()==1){
                properties.put("recPort", Integer.toString(axessVideoSettings.getMilstoneSOAPServerPort()));
                properties.put("guid", UUID.randomUUID().toString());
                MilestoneUtils.getToken(properties);
                if (!properties.isEmpty()) {
                    if (properties.get("stausError") != null) {
                        logger.error(properties.get("stausError"));
                        properties.clear();
                    } else if (properties.get("exception") != null) {
                        logger.error(properties.get("exception"));
                        logger.error("configuration:\n" + printForLog(properties));
                        properties.clear();
                    }
                }
                soap=true;
            }
            // This call runs even when the token step has emptied the map. Both timeout arguments
            // use the same socket-timeout setting.
            MilestoneUtils.getCameraConfiguration(properties,axessVideoSettings.getMilstoneSocketTimeout(),axessVideoSettings.getMilstoneSocketTimeout(), soap);
            if (!properties.isEmpty()) {
                if (properties.get("stausError") != null) {
                    logger.error(properties.get("stausError"));
                    properties.clear();
                } else if (properties.get("exception") != null) {
                    logger.error(properties.get("exception"));
                    logger.error("configuration:\n" + printForLog(properties));
                    properties.clear();
                } else if (properties.get("cameraHash") == null) {
                    String errorStr = milestoneStrings.getString("Milestone.nocamera");
                    logger.error(errorStr + " " + properties.get("cameraName"));
                    properties.put("error", errorStr + " " + properties.get("cameraName"));
                }
            }
        }
        // The result is cameraName alone when there is no recorder, empty after a reported
        // failure, and otherwise whatever the configuration step left in the map.
        return properties;
    }

    /**
     * return the configuration of the milestone camera
     *
     * @param cameraId is the id of the milestone camera
     * @param manager  is the session manager
     * @param milestoneStrings is the resource bundle with Milestone language strings
     * @return the  HashMap with all parameters for communication with Milestone server and camera
     */
    public static HashMap<String, String> getConfigurations(final int cameraId, final ClientManager manager, ResourceBundle milestoneStrings) throws RemoteException {
        ExtVcrSpectivaBean milestoneVcr = null;
        final HashMap<String, String> properties = new HashMap<String, String>();
        logger.error("Get configuration");
        // Unlike the controllable variant, this one uses camera type 76 and recorder type 74.
        // Credentials come from getLogin and getPassword, the port from the shared video settings,
        // and SOAP is chosen by camera type 8.
        final ExtCameraBean camera = (ExtCameraBean) manager.readBean(cameraId, (short) 76);
        properties.put("cameraName", camera.getName());
        final Collection<?> spectivas = manager.readBean((short) 74, new IdFilter(camera.getParentId()));
        if (!spectivas.isEmpty()) {
            milestoneVcr = (ExtVcrSpectivaBean) spectivas.iterator().next();
            properties.put("adress", milestoneVcr.getIpAddress());
            properties.put("user", milestoneVcr.getLogin());
            properties.put("password", decrypt(milestoneVcr.getPassword()).trim());
            boolean soap=false;
            final VcrAxessVideoSettings axessVideoSettings = new VcrAxessVideoSettings();
            WSM.getCachedConfiguration(VcrAxessVideoSettings.CFG_SETTINGS_NAME, axessVideoSettings);
            properties.put("port", Integer.toString(axessVideoSettings.getMilstoneServerPort()));
            if(milestoneVcr.getCameraType() == 8) {
                properties.put("recPort", Integer.toString(axessVideoSettings.getMilstoneSOAPServerPort()));
                properties.put("guid", UUID.randomUUID().toString());
                MilestoneUtils.getToken(properties);
                if (!properties.isEmpty()) {
                    if (properties.get("stausError") != null) {
                        logger.error(properties.get("stausError"));
                        properties.clear();
                    } else if (properties.get("exception") != null) {
                        logger.error(properties.get("exception"));
                        logger.error("configuration:\n" + printForLog(properties));
                        properties.clear();
                    }
                }
                soap=true;
            }
            // Here the configuration step is skipped once the token step has emptied the map, so
            // the checks below then see an empty map.
            if (!properties.isEmpty()) {
             MilestoneUtils.getCameraConfiguration(properties,axessVideoSettings.getMilstoneSocketTimeout(),axessVideoSettings.getMilstoneSocketTimeout(),soap);
            }
            if (!properties.isEmpty()) {
                if (properties.get("stausError") != null) {
                    logger.error(properties.get("stausError"));
                    properties.clear();
                } else if (properties.get("exception") != null) {
                    logger.error(properties.get("exception"));
                    logger.error("configuration:\n" + printForLog(properties));
                    properties.clear();
                } else if (properties.get("cameraHash") == null) {
                    String errorStr = milestoneStrings.getString("Milestone.nocamera");
                    logger.error(errorStr + " " + properties.get("cameraName"));
                    properties.put("error", errorStr + " " + properties.get("cameraName"));
                }
            }
        }
        return properties;
    }

    // configuration text for logging, without the password
    private static String printForLog(final HashMap<String, String> properties) {
        // Works on a copy so that the caller's map keeps its password entry.
        final HashMap<String, String> copy = new HashMap<String, String>(properties);
        copy.remove("password");
        return String.valueOf(MilestoneUtils.printConfiguration(copy));
    }

    // decrypt password
    private static String decrypt(byte[] bt) throws RemoteException {
        try {
            Cipher c = getCipher(Cipher.DECRYPT_MODE);
            byte[] decryptedText = c.doFinal(bt);
            // The bytes are turned into text with the platform default charset.
            return new String(decryptedText);
        } catch (Exception e) {
            // Any failure, whether cipher setup, key creation or bad input, surfaces as
            // RemoteException, so callers handle it like the remote reads above.
            throw new RemoteException("Unable to decrypt the recorder password", e);
        }
    }

    private static Cipher getCipher(int ciphermode) throws Exception {
        // A new cipher is created on each call, so no state is shared between decryptions.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(ciphermode, getKey());
        return cipher;
    }

    /**
     * Builds the DES key from the fixed 8-byte array below; DESKeySpec needs at least 8 bytes and
     * uses the first 8.
     */
    private static SecretKey getKey() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        byte[] keyBytes = {(byte) 'P', (byte) 'L', (byte) 'A', (byte) 'C',
                (byte) 'E', (byte) 'H', (byte) 'L', (byte) 'D'};
        DESKeySpec spec = new DESKeySpec(keyBytes);
        return factory.generateSecret(spec);
    }
}
