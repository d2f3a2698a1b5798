package stubs;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import belvomex.MemoryContext;
import belvomex.MemoryItem;
import belvomex.RSBException;
import belvomex.RSBFormatter;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/**
 * Stand-in for the host engine: runs one operation or formatter of the product, loaded by name.
 *   exec <operation class> name=value ...    prints every pushed item, then the rows of the connection's results
 *     --connection "Name=value;..."   context object "connection": a SolriDor.Connection of that string (default "")
 *     --query "DELETE FROM <table> ..."   context object "Query": the parsed statement, as the driver hands it
 *                                     to a driver operation (the key values of its WHERE go in as inputs, e.g. ID=5)
 *     --paged                         exec again while the last exec pushed items (one page each), as the engine
 *                                     reads a paged operation; context object "StateStore" keeps their state
 *     --in <object>=<file>, --out <object>=<file>   set a context object such as "stream:Content" to a
 *                                                   stream reading or writing the file
 *   format <formatter class> <value> [param ...]    prints the formatted text; --no-value passes no value
 * An RSBException is printed as its code and message, with exit code 1.
 */
public class HostRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !(args[0].equals("exec") || args[0].equals("format"))) {
            System.err.println("usage: exec <operation class> name=value ... | format <formatter class> <value> [param ...]");
            System.exit(2);
        }
        try {
            // Package-private plug-ins (ItemCopyOperation) are made too, as the engine does.
            java.lang.reflect.Constructor<?> make = Class.forName(args[1]).getDeclaredConstructor();
            make.setAccessible(true);
            Object plugin = make.newInstance();
            if (args[0].equals("exec")) {
                MemoryItem input = new MemoryItem();
                MemoryContext context = new MemoryContext(input);
                ArrayList<Closeable> streams = new ArrayList<Closeable>();
                boolean paged = false;
                Object store = Class.forName("SolriDor.StateStore").getConstructor().newInstance();
                context.setObject("StateStore", store);
                context.setObject("connection", Class.forName("SolriDor.Connection").getConstructor(String.class).newInstance(""));
                for (int i = 2; i < args.length; i++) {
                    if (args[i].equals("--connection")) {
                        context.setObject("connection", Class.forName("SolriDor.Connection").getConstructor(String.class).newInstance(args[++i]));
                    } else if (args[i].equals("--query")) {
                        Class<?> reader = Class.forName("SolriDor.TokenReader");
                        context.setObject("Query", Class.forName("SolriDor.DeleteStatement").getConstructor(reader, Class.forName("SolriDor.Database"))
                            .newInstance(reader.getConstructor(String.class).newInstance(args[++i]), null));
                    } else if (args[i].equals("--paged")) {
                        paged = true;
                    } else if (args[i].equals("--in") || args[i].equals("--out")) {
                        String[] object = args[i + 1].split("=", 2);
                        Closeable stream = args[i].equals("--in") ? new FileInputStream(object[1]) : new FileOutputStream(object[1]);
                        streams.add(stream);
                        context.setObject(object[0], stream);
                        i++;
                    } else {
                        int eq = args[i].indexOf('=');
                        input.appendAttr(args[i].substring(0, eq), args[i].substring(eq + 1));
                    }
                }
                // As the engine does, an input that the info declares with a default (def='...') gets it when left out.
                java.util.regex.Matcher def = java.util.regex.Pattern.compile("<input name=['\"]?([\\w:]+)['\"]?[^>]*? def='([^']*)'").matcher(String.valueOf(((RSBOperation) plugin).info()));
                while (def.find()) if (input.getAttrCount(def.group(1)) == 0) input.setAttr(def.group(1), def.group(2));
                try {
                    ((RSBOperation) plugin).exec(context);
                    for (int before = -1; paged && context.getPushedItems().size() > before; ) {
                        before = context.getPushedItems().size();
                        ((RSBOperation) plugin).exec(context);
                    }
                } finally {
                    for (Closeable stream : streams) stream.close();
                    store.getClass().getMethod("dispose").invoke(store);
                }
                String separator = "";
                ArrayList<RSBItem> printed = new ArrayList<RSBItem>(context.getPushedItems());
                Object connection = context.getObject("connection");
                printed.addAll((java.util.List<RSBItem>) connection.getClass().getMethod("getResults").invoke(connection));
                for (RSBItem item : printed) {
                    System.out.print(separator + item);
                    separator = "\n";
                }
            } else {
                String[] values = args.length < 3 || args[2].equals("--no-value") ? new String[0] : new String[] {args[2]};
                String[] params = new String[Math.max(0, args.length - 3)];
                System.arraycopy(args, Math.min(3, args.length), params, 0, params.length);
                System.out.println(((RSBFormatter) plugin).format(values, params));
            }
        } catch (RSBException e) {
            System.err.println(e.getCode() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
