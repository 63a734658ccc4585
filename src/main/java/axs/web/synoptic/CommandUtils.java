/*
 * Decodes a command record from a byte array: ByteStore reads a length-prefixed command name and
 * an argument count, and that many Java-serialized objects follow. The result comes back in a
 * CommandWithArgsParams holder.
 */
package axs.web.synoptic;

import axs.util.ByteStore;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class CommandUtils {
    private static final Logger logger = Logger.getLogger("synoptic.SynopticConversion");

    /**
     * On any decoding failure the error is logged, numOfArgs becomes 0 and args stays null, while
     * the command name is still returned.
     */
    public static CommandWithArgsParams unmarshalCommandArgs(byte[] data) {
        ByteStore input = new ByteStore(data);
        String commandName = input.getString(input.getInt());
        int numOfArgs = input.getInt();

        CommandWithArgsParams args = new CommandWithArgsParams(commandName,numOfArgs);

        if (numOfArgs > 0) {
            try {
                // The objects start after the 4-byte name length, the name counted as four bytes
                // per character, and the 4-byte count. For a name "open" that is 4 + 16 + 4 = 24.
                int off = 4 + commandName.length() * 4 + 4;
                // ByteArrayInputStream clamps the end to the array length, so passing data.length
                // as the length reads up to the end of the array.
                ByteArrayInputStream bais = new ByteArrayInputStream(data, off, data.length);
                Serializable[] serializables = new Serializable[numOfArgs];
                // A single ObjectInputStream reads every argument in turn, since its stream header
                // is read once in the constructor. An object that is not Serializable fails the
                // cast and lands in the catch.
                ObjectInputStream objIs = new ObjectInputStream(bais);
                for (int i = 0; i < numOfArgs; i++) {
                    serializables[i] = (Serializable) objIs.readObject();
                }
                args.args = serializables;
                objIs.close();
                bais.close();
            } catch (Exception e) {
                logger.error("Error while decoding parameters of command " + commandName);
                logger.error(e);
                args.numOfArgs = 0;
            }
        }

        return args;
    }

    /**
     * Mutable result holder; args is null when the count is zero or decoding failed.
     */
    public static class CommandWithArgsParams {
        public String commandName;
        public int numOfArgs;
        public Serializable[] args = null;

        CommandWithArgsParams(String commandName, int numOfArgs) {
            this.commandName = commandName;
            this.numOfArgs = numOfArgs;
        }
    }
}
