/*
 * Builds the JSON document that describes every item of a synoptic, which
 * SynopticContentSvgServlet embeds in the generated SVG. The constructor copies the converter's
 * descriptor maps and calls loadData. loadData scans the indexed nodes once, collects the
 * controllable, summary and action ids they reference, and reads those descriptors from the client
 * manager in batches. toJsonValue then walks the same nodes in the same order and dispatches on
 * node type to a fill method that writes one object per node. Command entries all pass through
 * fillCommandMethod or fillSummaryCommandMethod, which drop any command the operator or the
 * metadata does not allow.
 */
package axs.web.synoptic;

import axs.client.ClientManager;
import axs.client.ClientSession;
import axs.gui.rights.RightUtils;
import axs.gui.synoptic.svg.SynopticSvgConverter;
import axs.util.ByteStore;
import axs.util.MathUtils;
import axs.util.geo.GeoHash;
import axs.web.shiro.AxsSubject;
import axs.wsm.beans.OperatorBean;
import axs.wsm.beans.SynopticBean.Node;
import axs.wsm.data.query.Filter;
import axs.wsm.data.query.IdFilter;
import axs.wsm.data.query.VisibilityOnlyFilter;
import axs.wsm.descriptor.ControllableDescriptor;
import axs.wsm.descriptor.Descriptor;
import axs.wsm.descriptor.SummaryDescriptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class NodeDataToJson {
    private final SynopticSvgConverter svgConverter;
    private final CommandMetadata commandMetadata;
    /**
     * Descriptors by bean id for controllables and summaries; they start from the converter's
     * maps, and loadData adds the descriptors the converter did not hold.
     */
    private final TIntObjectHashMap<ControllableDescriptor> controllables;
    private final TIntObjectHashMap<SummaryDescriptor> summaries;
    /**
     * Action descriptors by action id, filled only by loadData; stays empty unless actionRight
     * holds and some node references or can execute an action.
     */
    private final TIntObjectHashMap<Descriptor> actions = new TIntObjectHashMap<Descriptor>();
    /** Ids of node beans on which the operator may run actions. */
    private final TIntHashSet actionExecutors = new TIntHashSet();
    /**
     * Zone count text per bean id, so a bean shown by several zone counter nodes gets one remote
     * refresh per instance; holds "X" when that call failed.
     */
    private final TIntObjectHashMap<String> zoneCounts = new TIntObjectHashMap<String>();

    /**
     * Client manager and operator are taken from the subject active when this object is built, and
     * every later remote read and rights check uses them.
     */
    private final ClientManager clientManager = AxsSubject.getClientManager();
    private final OperatorBean operator = AxsSubject.getOperator();
    /**
     * Without this right, loadData records no action executors and no action ids, so no action
     * list, actions flag or action names appear.
     */
    private final boolean actionRight;
    private final Logger logger = Logger.getLogger("synoptic.SynopticConversion");

    public NodeDataToJson(SynopticSvgConverter svgConverter, CommandMetadata commandMetadata) {
        this.svgConverter = Preconditions.checkNotNull(svgConverter);
        this.commandMetadata = Preconditions.checkNotNull(commandMetadata);
        actionRight = operator.getProfile().hasRight((short) 25, "actionExecuteManual");

        // loadData puts resolved descriptors into these clones, and every fill method looks up
        // beans in them.
        controllables = svgConverter.getObjects().clone();
        summaries = svgConverter.getSummaries().clone();

        // Must run after the maps are set, because it skips ids already present and adds the
        // descriptors it resolves.
        loadData();
    }

    /**
     * Builds a fresh tree from the state loadData left and serializes it compactly into a string.
     */
    public String toJsonValue() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode rootNode = objectMapper.createObjectNode();
        fillJson(rootNode);
        StringWriter output = new StringWriter();
        objectMapper.writeTree(objectMapper.getFactory().createGenerator(output), rootNode);
        return output.toString();
    }

    private void fillJson(final ObjectNode rootNode) {
        rootNode.put("synopticName", svgConverter.getSynoptic().getName());
        rootNode.putPOJO("svgSettings", svgConverter.getSettings());

        // The top-level action list is written only when at least one node lets the operator
        // execute actions; it then holds every action loaded, not just those placed on nodes.
        if (!actionExecutors.isEmpty()) {
            final ArrayNode actionList = rootNode.putArray("actions");
            actions.forEachEntry(new TIntObjectProcedure<Descriptor>() {
                @Override
                public boolean execute(int actionId, Descriptor descriptor) {
                    actionList.addObject().put("actionId", actionId).put("actionName", descriptor.getName());
                    return true;
                }
            });
        }

        // Items follow the converter's indexed node order, one object per node; a node type
        // outside 0 to 10 still yields an empty object, because addObject runs before the switch.
        ArrayNode elementList = rootNode.putArray("items");
        for (Node nodeData : svgConverter.getIndexedNodes()) {
            ObjectNode elementRoot = elementList.addObject();
            switch (nodeData.getType()) {
                case 0:  fillNode(nodeData, elementRoot); break;
                case 1:  fillSynopticLink(nodeData, elementRoot); break;
                case 2:  fillCommand(nodeData, elementRoot); break;
                case 3:  fillLabel(nodeData, elementRoot); break;
                case 4:  fillAction(nodeData, elementRoot); break;
                case 5:  fillSummary(nodeData, elementRoot); break;
                case 6:  fillCommandSequence(nodeData, elementRoot); break;
                case 7:  fillLabelPlus(nodeData, elementRoot); break;
                case 8:  fillWsmZoneCounter(nodeData, elementRoot); break;
                case 9:  fillCommandWithArgs(nodeData, elementRoot); break;
                case 10: fillImage(nodeData, elementRoot); break;
            }
        }
    }

    /**
     * Written first by each fill method, so every known node type carries beanId, beanType and
     * nodeType.
     */
    private void fillBase(Node nodeData, ObjectNode elementRoot) {
        elementRoot.put("beanId", nodeData.getBeanId());
        elementRoot.put("beanType", nodeData.getBeanType());
        elementRoot.put("nodeType", (short) nodeData.getType());
    }

    /**
     * Fills a type 0 node from its controllable descriptor; when loadData could not resolve the
     * bean, only the base keys and beanUnknown are written.
     */
    private void fillNode(Node nodeData, ObjectNode elementRoot) {
        final int beanId = nodeData.getBeanId();
        final ControllableDescriptor cd = controllables.get(beanId);

        fillBase(nodeData, elementRoot);
        if (cd == null) {
            elementRoot.put("beanUnknown", true);
        } else {
            final short beanType = nodeData.getBeanType();
            elementRoot.put("beanName", cd.getName());
            elementRoot.put("beanDescription", cd.getDescription());
            elementRoot.put("beanEnabled", cd.isEnabled());

            int synopticId = cd.getSynopticId();
            // Synoptic id 0 means no linked synoptic, and the key is left out.
            if (synopticId != 0) {
                elementRoot.put("synopticId", synopticId);
            }

            if (cd.getGeo() != null && cd.getGeo().isEnabled()) {
                GeoHash hash = cd.getGeo().getHash();
                elementRoot.putObject("geo").put("lat", hash.getLatitude()).put("lng", hash.getLongitude());
            }
            // The commands array is always present for a resolved bean, even when every command is
            // refused.
            fillObjectCommandList(elementRoot, beanId, beanType);

            // The flag only tells the client that actions may be run on this bean; the action
            // names come from the top-level list.
            if (actionExecutors.contains(beanId)) {
                elementRoot.put("actions", true);
            }
        }
    }

    /**
     * For a link node, the bean id itself is the target synoptic id.
     */
    private void fillSynopticLink(Node nodeData, ObjectNode elementRoot) {
        fillBase(nodeData, elementRoot);
        elementRoot.put("synopticId", nodeData.getBeanId());
    }

    private void fillSummary(Node nodeData, ObjectNode elementRoot) {
        final SummaryDescriptor sd = summaries.get(nodeData.getBeanId());

        fillBase(nodeData, elementRoot);
        if (sd != null) {
            elementRoot.put("beanName", sd.getName());
            elementRoot.put("beanDescription", sd.getDescription());
            elementRoot.put("beanEnabled", sd.isEnabled());

            elementRoot.put("summarizedType", sd.getSummarizedType());

            ArrayNode summarizedIdList = elementRoot.putArray("summarizedId");

            // The summarized ids are fetched from the session for each summary node at fill time,
            // not in loadData.
            int[] summarizedObjects = ((ClientSession) clientManager).getSummarizedObjects(sd.getId());
            for (int i : summarizedObjects) {
                summarizedIdList.add(i);
            }

            // Commands are offered only for homogeneous summaries, and they are looked up by the
            // summarized type rather than the summary's own type.
            if (sd.isHomogeneous()) {
                fillSummaryCommandList(elementRoot, sd.getSummarizedType());
            }

            final int synopticId = sd.getSynopticId();
            if (synopticId != 0) {
                elementRoot.put("synopticId", synopticId);
            }
            if (sd.getGeo().isEnabled()) {
                GeoHash hash = sd.getGeo().getHash();
                elementRoot.putObject("geo").put("lat", hash.getLatitude()).put("lng", hash.getLongitude());
            }
        } else {
            elementRoot.put("beanUnknown", true);
        }
    }

    private void fillAction(Node nodeData, ObjectNode elementRoot) {
        fillBase(nodeData, elementRoot);
        // The blob starts with the action id as an int, the same four bytes loadData reads;
        // actionName is left out when that action was not loaded.
        int actionId = new ByteStore(nodeData.getBlob()).getInt();
        elementRoot.put("actionId", actionId);

        Descriptor actionDescriptor = actions.get(actionId);
        if (actionDescriptor != null) {
            elementRoot.put("actionName", actionDescriptor.getName());
        }
    }

    private void fillCommand(Node nodeData, ObjectNode elementRoot) {
        fillBase(nodeData, elementRoot);

        ControllableDescriptor cd = controllables.get(nodeData.getBeanId());
        if (cd != null) {
            elementRoot.put("beanName", cd.getName());
        }

        // The command object is added first so fillCommandMethod can write into it; the blob holds
        // the command name as text, decoded with the platform default charset. When the command is
        // refused, the object is removed and only the base keys and beanName remain.
        if (!fillCommandMethod(elementRoot.putObject("command"), new String(nodeData.getBlob()), nodeData.getBeanId(), nodeData.getBeanType())) {
            elementRoot.remove("command");
        }
    }

    private void fillCommandWithArgs(Node nodeData, ObjectNode elementRoot) {
        fillBase(nodeData, elementRoot);
        ControllableDescriptor cd = controllables.get(nodeData.getBeanId());
        if (cd != null) {
            elementRoot.put("beanName", cd.getName());
        }

        ObjectNode commandRoot = elementRoot.putObject("command");
        // CommandUtils splits the blob into the command name and its serialized arguments.
        CommandUtils.CommandWithArgsParams cmparams = CommandUtils.unmarshalCommandArgs(nodeData.getBlob());
        Serializable[] args = cmparams.args;
        if (cmparams.numOfArgs > 0) {
            try {
                ObjectMapper om = new ObjectMapper();
                // Default typing adds type information for non-final values, and the result is
                // stored as a JSON string inside the args key, not as a nested node. A
                // serialization failure is only logged and leaves args out.
                om.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
                commandRoot.put("args", om.writeValueAsString(args));
            } catch (Exception e) {
                logger.error("Error dumping command args", e);
            }
        }

        // On refusal, the whole command object, args included, is dropped.
        if (!fillCommandMethod(commandRoot, cmparams.commandName, nodeData.getBeanId(), nodeData.getBeanType())) {
            elementRoot.remove("command");
        }
    }

    private void fillCommandSequence(Node node, ObjectNode elementRoot) {
        fillBase(node, elementRoot);
        // Blob layout: one byte step count, then for each step an int bean id, a short bean type,
        // an int byte length and that many UTF-8 bytes of command name. A count of 2, for example,
        // means two such records are read in turn.
        ByteStore bytes = new ByteStore(node.getBlob());
        ArrayNode sequenceList = elementRoot.putArray("sequence");

        byte length = bytes.getByte();
        // One buffer is reused for every name and replaced by a larger one only when a name
        // exceeds its capacity, for example a 40-byte name after the initial 30.
        ByteBuffer readBuffer = ByteBuffer.allocate(30);
        for (byte i = 0; i < length; i++) {
            int beanId = bytes.getInt();
            short beanType = bytes.getShort();
            int byteLength = bytes.getInt();
            if (readBuffer.capacity() < byteLength) {
                readBuffer = ByteBuffer.allocate(byteLength);
            }
            bytes.read(readBuffer.array(), 0 , byteLength);
            // The limit restricts decoding to this name's bytes, because the reused buffer may
            // still hold bytes of an earlier, longer name.
            readBuffer.position(0).limit(byteLength);
            String commandName = Charsets.UTF_8.decode(readBuffer).toString();

            // A step with bean type 126, the type loadData reads summaries under, targets the
            // summary when that summary was resolved; any other step is handled as a controllable.
            final SummaryDescriptor sd = beanType == 126 ? summaries.get(beanId) : null;
            if (sd != null) {
                // a step on a summary runs its summarized objects' command, as the summary's own commands do
                ObjectNode step = sequenceList.addObject();
                if (fillSummaryCommandMethod(step, commandName, sd.getSummarizedType())) {
                    step.put("targetName", sd.getName());
                    ArrayNode summarizedIdList = step.putArray("summarizedId");
                    for (int summarizedId : ((ClientSession) clientManager).getSummarizedObjects(sd.getId())) {
                        summarizedIdList.add(summarizedId);
                    }
                } else {
                    // Refused steps are removed so the sequence lists only runnable steps; their
                    // bytes were already read, so the next step still starts at the right
                    // position.
                    sequenceList.remove(sequenceList.size() - 1);
                }
            } else if (!fillCommandMethod(sequenceList.addObject(), commandName, beanId, beanType, true)) {
                sequenceList.remove(sequenceList.size() - 1);
            }
        }
    }

    private boolean fillCommandMethod(ObjectNode commandRoot, String commandName, int beanId, short beanType) {
        return fillCommandMethod(commandRoot, commandName, beanId, beanType, false);
    }

    /**
     * Refuses a command when the bean is unresolved, when the bean type has no method by that
     * name, or when the metadata marks it as an invalid zone command for this bean; rights and
     * input checks follow in fillCommandMethodCore. Whenever it returns false, nothing has been
     * written to commandRoot, so callers can simply remove that object.
     */
    private boolean fillCommandMethod(ObjectNode commandRoot, String commandName, int beanId, short beanType, boolean insertBeanName) {
        ControllableDescriptor cd = controllables.get(beanId);
        if (cd == null) {
            return false;
        }

        Method cmethod = commandMetadata.getCommandMethod(beanType, commandName);
        if (cmethod == null) {
            return false;
        }

        boolean isInvalidZoneCommand = commandMetadata.isInvalidZoneCommand(cd, cmethod);
        if (isInvalidZoneCommand) {
            return false;
        }

        boolean added = fillCommandMethodCore(commandRoot, commandName, beanId, beanType);
        if (added && insertBeanName) {
            commandRoot.put("targetName", cd.getName());
        }
        return added;
    }

    /**
     * Builds a command for every object behind a summary: bean id 0 makes each target id an
     * explicit null, and summarizedIdRefs lists the JSON paths where those ids belong.
     */
    private boolean fillSummaryCommandMethod(ObjectNode commandRoot, String method, short summarizedType) {
        Method cmethod = commandMetadata.getCommandMethod(summarizedType, method);
        if (cmethod == null) {
            return false;
        }
        boolean added = fillCommandMethodCore(commandRoot, method, 0, summarizedType);
        if (added) {
            PathReference pathReference = new PathReference();

            // paths in the command where the summarized ids are to be substituted
            if (commandMetadata.isFmcToWsmCommand(summarizedType, method)) {
                pathReference.addPath("targetId", "val");
                pathReference.addPath("params", "id");
            } else {
                pathReference.addPath("targetId");
            }

            pathReference.putInJson(commandRoot, "summarizedIdRefs");
        }
        return added;
    }

    private boolean fillCommandMethodCore(ObjectNode commandRoot, String methodName, int beanId, short beanType) {
        // The right checked is commandPrefix plus the method name on the bean type; a refusal
        // returns before any key is written.
        if (!operator.getProfile().hasRight(beanType, RightUtils.commandPrefix() + methodName)) {
            return false;
        }
        final CommandInput input = commandMetadata.getInput(methodName);

        // A command with no input entry is accepted, but one whose input exists and is not
        // implemented is refused.
        if (input != null && !input.isImplemented()) {
            return false;
        }

        commandRoot.put("method", methodName);
        commandRoot.put("rightType", beanType);

        if (input != null) {
            commandRoot.put("input", input.name());
        }

        // Two target shapes: for bean 42 of type T, the toWsm form writes targetId {op:"toWsm",
        // val:42}, targetType 8 and params {id:42, type:T}, while the plain form writes targetId
        // 42 and targetType T.
        if (commandMetadata.isFmcToWsmCommand(beanType, methodName)) {
            ObjectNode targetId = commandRoot.putObject("targetId");
            targetId.put("op", "toWsm");
            putIdOrNull(targetId, "val", beanId);

            commandRoot.put("targetType", (short) 8);
            ObjectNode params = commandRoot.putObject("params");
            putIdOrNull(params, "id", beanId);
            params.put("type", beanType);
        } else {
            putIdOrNull(commandRoot, "targetId", beanId);
            commandRoot.put("targetType", beanType);
        }
        return true;
    }

    // bean id 0 means no bean and is written as an explicit null
    private ObjectNode putIdOrNull(ObjectNode node, String key, int beanId) {
        if (beanId != 0) {
            node.put(key, beanId);
        } else {
            node.putNull(key);
        }
        return node;
    }

    /**
     * Offers each command the metadata lists for the bean type and keeps only those
     * fillCommandMethod accepts, removing the object it just added for each refused command.
     */
    private void fillObjectCommandList(ObjectNode elementRoot, int beanId, short beanType) {
        ArrayNode commandList = elementRoot.putArray("commands");
        for (String method : commandMetadata.getCommands(beanType)) {
            if (!fillCommandMethod(commandList.addObject(), method, beanId, beanType)) {
                commandList.remove(commandList.size() - 1);
            }
        }
    }

    /**
     * Same pattern as fillObjectCommandList, but built from the summarized type with no bean id.
     */
    private void fillSummaryCommandList(ObjectNode elementRoot, short summarizedType) {
        ArrayNode commandList = elementRoot.putArray("commands");
        for (String command : commandMetadata.getCommands(summarizedType)) {
            if (!fillSummaryCommandMethod(commandList.addObject(), command, summarizedType)) {
                commandList.remove(commandList.size() - 1);
            }
        }
    }

    /**
     * Labels carry only the base keys.
     */
    private void fillLabel(Node node, ObjectNode elementRoot) {
        fillBase(node, elementRoot);
    }

    /**
     * Images carry only the base keys.
     */
    private void fillImage(Node node, ObjectNode elementRoot) {
        fillBase(node, elementRoot);
    }

    private void fillLabelPlus(Node node, ObjectNode elementRoot) {
        fillBase(node, elementRoot);

        // Blob layout: int text length, the text, int font size, two boolean flags, then the int
        // written as synopticId; the fields must be read in this order to reach that last int.
        ByteStore bytes = new ByteStore(node.getBlob());
        int length = bytes.getInt();
        String text = bytes.getString(length);
        int fontSize = bytes.getInt();
        boolean bold = bytes.getBoolean();
        boolean italic = bytes.getBoolean();
        int nodeId = bytes.getInt();

        elementRoot.put("synopticId", nodeId);
    }

    private void fillWsmZoneCounter(Node nodeData, ObjectNode elementRoot) {
        final int beanId = nodeData.getBeanId();
        final ControllableDescriptor cd = controllables.get(beanId);

        fillBase(nodeData, elementRoot);
        if (cd != null) {
            elementRoot.put("beanName", cd.getName());
            elementRoot.put("beanDescription", cd.getDescription());
            elementRoot.put("beanEnabled", cd.isEnabled());

            // The remote refresh runs at most once per bean for this instance; later nodes for the
            // same bean reuse the cached text.
            if (!zoneCounts.containsKey(nodeData.getBeanId())) {
                try {
                    // Called with no arguments; the returned value is cast to Integer and stored
                    // as its decimal string.
                    final Integer zoneCount = (Integer) clientManager.executeRemoteMethod(nodeData.getBeanId(), nodeData.getBeanType(), "refreshZoneCounterWithoutLog", null);
                    zoneCounts.put(nodeData.getBeanId(), zoneCount.toString());
                } catch (RemoteException e) {
                    logger.error(e);
                    zoneCounts.put(nodeData.getBeanId(), "X");
                }
            }

            elementRoot.put("zoneCount", zoneCounts.get(nodeData.getBeanId()));

        } else {
            elementRoot.put("beanUnknown", true);
        }
    }

    /**
     * Collects ids by node type: controllables from types 0, 2, 4, 8 and 9 and from sequence
     * steps, summaries from type 5 and from sequence steps of type 126, and action ids from type 4
     * blobs when actionRight holds. Each set is then read in one batch. A remote failure is logged
     * and leaves the affected nodes unresolved, so they render as beanUnknown or without names.
     */
    private void loadData() {
        final TIntHashSet idsControllable = new TIntHashSet();
        final TIntHashSet idsSummary = new TIntHashSet();
        final TIntHashSet idsAction = new TIntHashSet();

        for (Node nodeData : svgConverter.getIndexedNodes()) {
            switch (nodeData.getType()) {
                case 0:
                    idsControllable.add(nodeData.getBeanId());
                    // A type 0 node becomes an action executor only when the operator holds the
                    // runAction right for that node's bean type.
                    if (actionRight && canExecuteAction(nodeData))
                        actionExecutors.add(nodeData.getBeanId());
                    break;
                case 2:
                case 8:
                case 9:
                    idsControllable.add(nodeData.getBeanId());
                    break;
                case 5:
                    idsSummary.add(nodeData.getBeanId());
                    break;
                case 4:
                    idsControllable.add(nodeData.getBeanId());
                    if (actionRight) {
                        byte[] blob = nodeData.getBlob();
                        // Blobs shorter than one int add no action id.
                        if (blob != null && blob.length >= 4) {
                            idsAction.add(MathUtils.getInt(blob[0], blob[1], blob[2], blob[3]));
                        }
                    }
                    break;
                case 6:
                    ByteStore bytes = new ByteStore(nodeData.getBlob());
                    byte length = bytes.getByte();

                    // Walks sequence steps with the same layout as fillCommandSequence, skipping
                    // each command name with move instead of decoding it.
                    for (byte i = 0; i < length; i++) {
                        int beanId = bytes.getInt();
                        short beanType = bytes.getShort();
                        if (beanType == 126) {
                            idsSummary.add(beanId);
                        } else {
                            idsControllable.add(beanId);
                        }
                        int byteLength = bytes.getInt();
                        bytes.move(byteLength);
                    }
                    break;
            }
        }

        // Id 0 means no bean, and ids already in the cloned map are not read again.
        idsControllable.remove(0);
        idsControllable.removeAll(controllables.keys());
        if (!idsControllable.isEmpty()) {
            try {
                Collection<ControllableDescriptor> resolvedControllables = clientManager.readDescriptor((short) 159, new IdFilter(idsControllable.toArray()));
                for (ControllableDescriptor cd : resolvedControllables)
                    controllables.put(cd.getId(), cd);
            } catch (RemoteException ex) {
                logger.error("Failed to load controllables", ex);
            }
        }

        // Only id 0 is dropped before the summary read.
        idsSummary.remove(0);
        if (!idsSummary.isEmpty()) {
            try {
                Collection<SummaryDescriptor> resolvedSummaries = clientManager.readDescriptor((short) 126, new IdFilter(idsSummary.toArray()));
                for (SummaryDescriptor sd : resolvedSummaries)
                    summaries.put(sd.getId(), sd);
            } catch (RemoteException ex) {
                logger.error("Failed to load summaries", ex);
            }
        }

        idsAction.remove(0);
        // No action read happens when no action node references an id and no node allows
        // execution.
        if (idsAction.isEmpty() && actionExecutors.isEmpty())
            return;
        try {
            // When any node allows executing actions, all visible actions are read, because the
            // top-level list offers them all; otherwise only the ids referenced by action nodes
            // are read.
            Filter actionFilter = actionExecutors.isEmpty() ? new IdFilter(idsAction.toArray()) : new VisibilityOnlyFilter();
            Collection<Descriptor> discoveredActions = clientManager.readDescriptor((short) 25, actionFilter);
            for (Descriptor desc : discoveredActions)
                actions.put(desc.getId(), desc);
        } catch (RemoteException ex) {
            logger.error("Failed to load actions", ex);
        }
    }

    private boolean canExecuteAction(Node nodeData) {
        return operator.getProfile().hasRight(nodeData.getBeanType(), "panel.controlsPanel.commands.command.runAction");
    }

    /**
     * Collects JSON key paths and writes them as an array of string arrays; when no path was
     * added, no key is written at all.
     */
    private static final class PathReference {
        private List<List<String>> paths = Lists.newArrayList();

        void addPath(String... path) {
            Preconditions.checkArgument(path.length > 0);
            paths.add(Arrays.asList(path));
        }

        void putInJson(ObjectNode node, String key) {
            if (paths.isEmpty()) {
                return;
            }
            ArrayNode pathsNode = node.putArray(key);
            for (List<String> path : paths) {
                ArrayNode pathNode = pathsNode.addArray();
                for (String name : path) {
                    Preconditions.checkNotNull(name);
                    pathNode.add(name);
                }
            }
        }
    }
}
