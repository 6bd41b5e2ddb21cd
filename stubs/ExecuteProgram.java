// Stand-in of the host: does its part of "execute program emxPLMDictionaryProgram -method NAME ARGS".
// Arguments: the database file, the method's name, then the method's arguments. It opens a Context
// on the file, constructs the program, calls the method and prints what comes back.
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Stream;

import matrix.db.Context;

public class ExecuteProgram {

    public static void main(String[] args) throws Throwable {
        Context context = new Context(args[0]);
        String[] methodArgs = Arrays.copyOfRange(args, 2, args.length);
        emxPLMDictionaryProgram_mxJPO program = new emxPLMDictionaryProgram_mxJPO(context, methodArgs);
        for (Method method : program.getClass().getMethods()) {
            if (method.getName().equals(args[1])) {
                // A method of (Context, String[]) takes the arguments as one array; others take them one by one.
                Object[] parameters = method.getParameterTypes()[1] == String[].class
                    ? new Object[] {context, methodArgs}
                    : Stream.concat(Stream.of(context), Arrays.stream(methodArgs)).toArray();
                try {
                    Object result = method.invoke(program, parameters);
                    if (result != null) {
                        System.out.println(result instanceof byte[] ? new String((byte[]) result) : result);
                    }
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(args[1]);
    }
}
