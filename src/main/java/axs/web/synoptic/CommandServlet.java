package axs.web.synoptic;

import axs.client.ClientManager;
import axs.gui.rights.RightUtils;
import axs.util.ArrayUtils;
import axs.web.HttpCondition;
import axs.web.HttpStatusException;
import axs.web.jackson.Jackson;
import axs.web.shiro.AxsSubject;
import axs.wsm.descriptor.ControllableDescriptor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives commands directed to manageables. Relevant parameters in request are:
 * <ul>
 *     <li><code>targetId</code> - bean id of manageable to whom the
 *     command is directed, or a <code>{op: "toWsm", val: id}</code> object
 *     resolved to the parent of the referenced controllable.</li>
 *     <li><code>targetType</code> - bean type of manageable to whom
 *     the command is directed.</li>
 *     <li><code>rightType</code> - bean type of right over which to check
 *     restrictions.</li>
 *     <li><code>method</code> - the name of the command to execute.</li>
 *     <li><code>args</code> - array of arguments, used by
 *     commands that take parameters.</li>
 * </ul>
 *
 * The method parameters sent with the request require that called objects
 * on the remote side implement the <code>Serializable</code> interface.
 *
 * User right restrictions are checked before the command is executed.
 *
 * The returned value is a serialized JSON object that can describe
 * a Label, a number, a string or a date.
 *
 */
public class CommandServlet
        extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private CommandMetadata commandMetadata;

    /**
     * The CommandMetadata must already be stored in the servlet context under its class name.
     * Otherwise the servlet fails to start, rather than failing on each request.
     */
    public void init() throws ServletException {
        Object attr = getServletContext().getAttribute(CommandMetadata.class.getName());
        if (attr instanceof CommandMetadata) {
            commandMetadata = (CommandMetadata) attr;
        } else {
            throw new ServletException("Attribute " + CommandMetadata.class.getName() + " invalid: " + attr);
        }
    }

    /**
     * Checks the session, the target and the right in that order, then runs the command remotely
     * and answers with one JSON object built by toJson.
     */
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try {
            final ClientManager manager = AxsSubject.getClientManager();
            HttpCondition.check(manager != null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Session expired.");

            final JsonNode root = Jackson.readJsonObject(request);
            HttpCondition.check(root.isObject(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid request.");
            final ObjectNode input = (ObjectNode) root;

            // A value of 0 means the target could not be resolved, and it is rejected below.
            final int targetId = parseTargetId(input.get("targetId"), manager);
            final short targetType = (short) input.get("targetType").asInt();
            final short rightType = (short) input.get("rightType").asInt();
            final String method = input.get("method").asText();

            // The right type may differ from the target type only for commands where
            // isFmcToWsmCommand holds and only when targetType is 8. The right is always checked
            // against rightType, while execution uses targetType.
            HttpCondition.check(rightType == targetType || commandMetadata.isFmcToWsmCommand(rightType, method) && targetType == 8, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid type.");
            HttpCondition.check(targetId != 0, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No target.");
            // The right name is the command prefix followed by the method name, so each command
            // needs its own right entry.
            HttpCondition.check(manager.getProfile().hasRight(rightType, RightUtils.commandPrefix() + method), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No right.");

            // Without an args member the command is called with an empty array, not null.
            Serializable[] args = new Serializable[0];
            if (input.has("args")) {
                final ObjectMapper mapper = new ObjectMapper();

                // Arguments carry their class information, limited to plain values and arrays of them
                mapper.activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubTypeIsArray()
                        .allowIfSubType(Number.class).allowIfSubType(Boolean.class).allowIfSubType(String.class)
                        .allowIfSubType(Date.class).build(), ObjectMapper.DefaultTyping.NON_FINAL);

                // args holds JSON text as a string, not a nested array, so it is read with asText
                // and parsed a second time.
                args = mapper.readValue(input.get("args").asText(), Serializable[].class);
            }

            final Object commandReturn = manager.executeRemoteMethod(targetId, targetType, method, args);

            // The reply is shaped by the command's metadata and declared return type, so the
            // command has to be known to commandMetadata under rightType.
            final JsonNode output = toJson(rightType, method, commandReturn);
            response.setStatus(HttpServletResponse.SC_OK);
            Jackson.writeJsonTree(response, output);
        } catch (HttpStatusException e) {
            e.sendError(response);
        }
    }

    /**
     * Handle targetId parameter, either as an integer
     * or as a {op: "toWsm", val: id} JSON expression.
     */
    private int parseTargetId(final JsonNode node,
                              final ClientManager manager) {
        // Returns 0 in several cases: an object without op or val, another op, an unknown camera,
        // a camera whose field referent is 0, an unknown referent, or a RemoteException, which is
        // logged.
        if (node.isObject()) {
            final ObjectNode filter = (ObjectNode) node;
            if (filter.has("op") && filter.has("val") && "toWsm".equals(filter.get("op").asText())) {
                try {
                    final ControllableDescriptor camera = manager.getControllableDescriptor(filter.get("val").asInt());
                    if (camera == null || camera.getFieldReferentId() == 0) {
                        return 0;
                    }
                    final ControllableDescriptor vcr = manager.getControllableDescriptor(camera.getFieldReferentId());
                    if (vcr == null) {
                        return 0;
                    }
                    // The target is the parent of the referenced controllable, not the
                    // controllable itself.
                    return vcr.getParentId();
                } catch (RemoteException e) {
                    log(e.getMessage(), e);
                }
            }
        } else {
            // asInt parses numeric text and gives 0 for anything else, which the caller rejects as
            // no target.
            return node.asInt();
        }
        return 0;
    }

    /**
     * Return a label for managed commands, methods returning void,
     * null values and booleans, a string for 'getValue', a number for
     * any other java.lang.Number, a date for java.util.Date and the
     * toString output for each other returned value.
     */
    private JsonNode toJson(final short rightType,
                            final String commandName, final Object commandReturn) {
        final Method method = commandMetadata.getCommandMethod(rightType, commandName);
        final Class<?> returnType = method.getReturnType();

        // The order of these checks decides the answer. A managed command is acknowledged even
        // when it returns a value, and void is reported before null is looked at.
        if (commandMetadata.isManagedCommand(rightType, commandName)) {
            return asLabel("gui", "Dialog.info.commandRequested");
        }
        if (returnType == void.class) {
            return asLabel("gui", "Dialog.info.commandExecuted");
        }
        // getValue results are always sent as text, even numbers and dates. A null result falls
        // through to the null label.
        if ("getValue".equals(method.getName()) && commandReturn != null) {
            return asToString(commandReturn);
        }
        if (commandReturn == null) {
            return asLabel("gui", "Dialog.info.nullValueReturned");
        }
        // Booleans become success or failure labels, not values.
        if (commandReturn instanceof Boolean) {
            final boolean success = (Boolean) commandReturn;
            return asLabel("gui", success ? "Dialog.info.commandSuccess" : "Dialog.error.commandFailed.noArgs");
        }
        if (commandReturn instanceof Date) {
            return asDate((Date) commandReturn);
        }
        if (commandReturn instanceof Number) {
            return asNumber((Number) commandReturn);
        }
        // Collections are turned into an array and printed as one string.
        if (commandReturn instanceof Collection) {
            return asToString(ArrayUtils.printArray(((Collection<?>) commandReturn).toArray()));
        }
        return asToString(commandReturn);
    }

    /**
     * The params member is written only when at least one parameter is given.
     */
    private JsonNode asLabel(final String prefix,
                             final String label, final String... params) {
        final JsonNodeFactory nodeFactory = Jackson.newMapper().getNodeFactory();
        final ObjectNode labelNode = nodeFactory.objectNode();
        labelNode.put("type", "label").put("prefix", prefix).put("label", label);

        if (params.length > 0) {
            final ArrayNode paramsArrayNode = labelNode.putArray("params");
            for (final String param: params) {
                paramsArrayNode.add(param);
            }
        }
        return labelNode;
    }

    private JsonNode asToString(final Object commandReturn) {
        return Jackson.newMapper().getNodeFactory().objectNode().put("type", "string").put("string", commandReturn.toString());
    }

    /**
     * Dates are sent as milliseconds since the epoch.
     */
    private JsonNode asDate(final Date commandReturn) {
        return Jackson.newMapper().getNodeFactory().objectNode().put("type", "date").put("date", commandReturn.getTime());
    }

    private JsonNode asNumber(final Number commandReturn) {
        final JsonNodeFactory nodeFactory = Jackson.newMapper().getNodeFactory();
        final ObjectNode numberNode = nodeFactory.objectNode();
        numberNode.put("type", "number");
        // Float and Double keep their fraction. Every other Number goes through longValue, so a
        // BigDecimal 2.5 is sent as 2.
        if (commandReturn instanceof Double || commandReturn instanceof Float) {
            numberNode.put("number", commandReturn.doubleValue());
        } else {
            numberNode.put("number", commandReturn.longValue());
        }
        return numberNode;
    }
}
