/*
 * Base class for objects whose annotated methods are called by integer id instead of by name. On
 * the first construction of each class it scans fields and methods up the hierarchy, checks the
 * annotations and caches an array that maps each function id to its method and optional executor
 * field. call_bi and call_uni look up that array and either invoke the method on the calling
 * thread or submit it to the executor read from the field; in that case call_bi returns a deferred
 * async that receives the result. The batch calls hand the whole object to a serializable lambda.
 */
package lab.mars.sim.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import lab.mars.sim.core.annotation.executor;
import lab.mars.sim.core.annotation.function;
import lab.mars.sim.core.asynchronous.async;
import lab.mars.sim.core.exception.DuplicatedDefaultExecutorException;
import lab.mars.sim.core.exception.DuplicatedExecutorException;
import lab.mars.sim.core.exception.DuplicatedFunctionIDException;
import lab.mars.sim.core.exception.FunctionNotExistException;
import lab.mars.sim.core.exception.InconsecutiveFunctionIDException;
import lab.mars.sim.core.exception.ReferencedExecutorNotExistException;
import lab.mars.sim.core.exception.WrongExecutorTypeException;
import lab.mars.sim.core.util.ReflectionUtils;
import lab.mars.sim.core.util.SerializableConsumer;
import lab.mars.sim.core.util.SerializableFunction;

public class object implements callable {
    /**
     * Per-class cache of analysis results shared by all instances; being a concurrent map, it can
     * be read outside the lock in analyse.
     */
    final private static Map<Class, Meta> methodClz = new ConcurrentHashMap<>();

    private static class Meta {
        static class FunctionMeta {
            Method function;
            /**
             * Null means the function runs on the caller's thread.
             */
            Field executor;
        }

        /**
         * Indexed by function id, which analyse requires to run from 0 without gaps.
         */
        FunctionMeta[] methods;
    }

    public interface id {
    }

    /**
     * A question mark cannot appear in a Java identifier, so this key never collides with a real
     * executor field name.
     */
    private static final String default_executor_name = "?default";
    public final id id;
    /**
     * Transient, so it is null after Java deserialization; every call method therefore re-runs
     * analyse first, which then takes the cached entry.
     */
    private transient Meta meta;

    public object(id id) {
        this.id = id;
        analyse();
    }

    public id id() {
        return id;
    }

    /**
     * Double-checked: a cached class is served without locking; otherwise the Class object is
     * locked and the check repeated, so concurrent first constructions analyse a class once.
     */
    private void analyse() {
        Class c = getClass();
        if (methodClz.containsKey(c)) {
            meta = methodClz.get(c);
            return;
        }
        synchronized (c) {
            if (methodClz.containsKey(c)) {
                meta = methodClz.get(c);
                return;
            }
            meta = new Meta();
            Map<String, Field> executors = new HashMap<>();
            Map<Integer, Meta.FunctionMeta> functions = new HashMap<>();

            // Fields are scanned before methods because function annotations refer to executors by
            // field name, and those must all be registered first.
            ReflectionUtils.doWithClassHierarchy(c, c0 -> {
                Field[] fields = c0.getDeclaredFields();
                analyseFields(fields, executors);
            });

            ReflectionUtils.doWithClassHierarchy(c, c0 -> {
                Method[] methods = c0.getDeclaredMethods();
                analyseFunctions(methods, functions, executors);
            });

            // Example: ids 0, 1 and 3 give size 3, and i = 2 is missing, so
            // InconsecutiveFunctionIDException(2) is thrown and nothing is cached.
            Meta.FunctionMeta[] functionMetas = new Meta.FunctionMeta[functions.size()];
            for (int i = 0; i < functions.size(); i++) {
                if (!functions.containsKey(i))
                    throw new InconsecutiveFunctionIDException(i);
                functionMetas[i] = functions.get(i);
            }
            meta.methods = functionMetas;
            methodClz.put(c, meta);
        }
    }

    /**
     * A default executor is stored under both the reserved key and its own name, so functions can
     * also name it explicitly; a second executor field with the same name anywhere in the
     * hierarchy is rejected.
     */
    private void analyseFields(Field[] fields, Map<String, Field> executors) {
        for (Field field : fields) {
            if (!field.isAnnotationPresent(executor.class)) continue;
            if (!Executor.class.isAssignableFrom(field.getType()))
                throw new WrongExecutorTypeException(field);
            executor executorAnnotation = field.getAnnotation(executor.class);
            if (executorAnnotation.Default()) {
                if (executors.containsKey(default_executor_name)) {
                    throw new DuplicatedDefaultExecutorException(field);
                } else
                    executors.put(default_executor_name, field);
            }
            // Made accessible so that private executor fields can be read later by
            // executor(Field).
            field.setAccessible(true);
            if (executors.containsKey(field.getName()))
                throw new DuplicatedExecutorException(field, executors.get(field.getName()));
            executors.put(field.getName(), field);
        }
    }

    /**
     * A function with an empty executor name gets the default executor field, or null when none is
     * marked Default, and then runs on the caller's thread; a named executor must already be
     * registered.
     */
    private void analyseFunctions(Method[] methods, Map<Integer, Meta.FunctionMeta> functions, Map<String, Field> executors) {
        for (Method method : methods) {
            if (!method.isAnnotationPresent(function.class)) continue;
            Meta.FunctionMeta functionMeta = new Meta.FunctionMeta();
            function function_annotation = method.getAnnotation(function.class);
            // Ids must be unique across the whole hierarchy, so a subclass method and a superclass
            // method annotated with the same id also count as duplicates.
            if (functions.containsKey(function_annotation.id()))
                throw new DuplicatedFunctionIDException(method, functions.get(function_annotation.id()).function);
            if (!function_annotation.executor().isEmpty()) {
                if (executors.containsKey(function_annotation.executor())) {
                    functionMeta.executor = executors.get(function_annotation.executor());
                } else
                    throw new ReferencedExecutorNotExistException(method, function_annotation.executor());
            } else functionMeta.executor = executors.get(default_executor_name);
            method.setAccessible(true);
            functionMeta.function = method;
            functions.put(function_annotation.id(), functionMeta);
        }

    }

    /**
     * Any failure, including an exception thrown by the method itself, comes back wrapped in a
     * RuntimeException.
     */
    private Object invoke(Method function, Object... param) {
        try {
            return function.invoke(this, param);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the field's current value on each call, so replacing the executor in the field takes
     * effect for later calls.
     */
    private Executor executor(Field executor) {
        try {
            return (Executor) executor.get(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deferred stream returned by call_bi; its private constructor means only object creates it.
     */
    public static class exec_async extends async {
        private exec_async() {
            super(false);
        }
    }

    /**
     * Valid ids run from 0 to methods.length - 1; any other id throws FunctionNotExistException
     * naming the class.
     */
    private void checkFunctionCall(int function_idx, Object... param) {
        if (!(function_idx >= 0 && function_idx < meta.methods.length))
            throw new FunctionNotExistException(function_idx, getClass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ReturnType> ReturnType call_bi(int function_idx, Object... param) {
        if (meta == null) analyse();
        checkFunctionCall(function_idx, param);
        Meta.FunctionMeta functionMeta = meta.methods[function_idx];
        // Without an executor, the method's own result is returned. With one, the caller gets a
        // deferred async that receives the result once the method has run, or what it threw.
        if (functionMeta.executor == null) {
            return (ReturnType) invoke(functionMeta.function, param);
        } else {
            // The stream stays deferred until recv delivers the outcome, so actions chained on it
            // wait; callers must check whether the message is a RuntimeException.
            exec_async asyncResult = new exec_async();
            executor(functionMeta.executor).execute(() -> {
                Object returned;
                try {
                    returned = invoke(functionMeta.function, param);
                } catch (RuntimeException e) {
                    returned = e;
                }
                // A null return value is queued as a null message, since addLast stores it as
                // NULL_MSG.
                asyncResult.recv(returned);
            });
            return (ReturnType) asyncResult;
        }
    }

    @Override
    public void call_uni(int function_idx, Object... param) {
        if (meta == null) analyse();
        checkFunctionCall(function_idx, param);
        Meta.FunctionMeta functionMeta = meta.methods[function_idx];
        // Results are discarded; on an executor, any failure is thrown inside the executor's task
        // rather than to the caller.
        if (functionMeta.executor == null) invoke(functionMeta.function, param);
        else executor(functionMeta.executor).execute(() -> invoke(functionMeta.function, param));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ReturnType> ReturnType call_batch_bi(SerializableFunction<callable, ReturnType> call) {
        if (meta == null) analyse();
        return call.apply(this);
    }

    @Override
    public void call_batch_uni(SerializableConsumer<callable> call) {
        if (meta == null) analyse();
        call.accept(this);
    }

}
