/*
 * When BusUtils.init() runs, reads every class file under the system class loader's roots with ASM
 * and registers each @BusUtils.Bus method found. Methods are sorted by priority, with ties kept in
 * scan order, and then registerBus is called for each with the annotation's values.
 */
package host;

import com.blankj.utilcode.util.BusUtils;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * STAND-IN for utilcodex's bus Gradle plugin, which cannot run in a Maven build. The plugin writes
 * a registration of every @BusUtils.Bus method into BusUtils.init(); this shadow of BusUtils does
 * the same work when init() runs: it reads the compiled classes on the class path with ASM (the
 * annotation is kept in the class files only, out of reflection's sight) and registers each method
 * with its tag, thread mode, sticky flag and priority, the higher priorities first.
 */
@Implements(BusUtils.class)
public class BusPluginStandIn {
    public static final String BUS = Type.getDescriptor(BusUtils.Bus.class);

    /** One @BusUtils.Bus method as the class file declares it. */
    public static class Bus {
        public String tag = "", className, funName, paramType, threadMode = "POSTING";
        public boolean sticky;
        public int priority;
    }

    @RealObject
    public BusUtils bus;

    @Implementation
    protected void init() {
        List<Bus> buses = new ArrayList<>();
        try {
            // Roots with any protocol other than file are skipped, so classes inside jars are
            // never read.
            for (URL root : Collections.list(ClassLoader.getSystemClassLoader().getResources(""))) {
                if (!"file".equals(root.getProtocol())) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(Paths.get(root.toURI()))) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        try (InputStream in = Files.newInputStream(file)) {
                            buses.addAll(read(new ClassReader(in)));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }

        buses.sort((a, b) -> Integer.compare(b.priority, a.priority));
        for (Bus b : buses) {
            ReflectionHelpers.callInstanceMethod(bus, "registerBus",
                    ClassParameter.from(String.class, b.tag),
                    ClassParameter.from(String.class, b.className),
                    ClassParameter.from(String.class, b.funName),
                    ClassParameter.from(String.class, b.paramType),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(boolean.class, b.sticky),
                    ClassParameter.from(String.class, b.threadMode),
                    ClassParameter.from(int.class, b.priority));
        }
    }

    public static List<Bus> read(ClassReader reader) {
        List<Bus> found = new ArrayList<>();
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        if (!BUS.equals(annotation)) {
                            return null;
                        }
                        Bus b = new Bus();
                        b.className = className;
                        b.funName = name;
                        Type[] params = Type.getArgumentTypes(descriptor);
                        b.paramType = params.length == 0 ? "" : params[0].getClassName();
                        found.add(b);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if ("tag".equals(key)) {
                                    b.tag = (String) value;
                                } else if ("sticky".equals(key)) {
                                    b.sticky = (Boolean) value;
                                } else if ("priority".equals(key)) {
                                    b.priority = (Integer) value;
                                }
                            }

                            @Override
                            public void visitEnum(String key, String descriptor, String value) {
                                b.threadMode = value;
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found;
    }

    /** Each test starts with no subscribers registered; the registrations of init() stay. */
    @Resetter
    public static void reset() {
        BusUtils instance = ReflectionHelpers.callStaticMethod(BusUtils.class, "getInstance");
        ReflectionHelpers.<Map<?, ?>>getField(instance, "mClassName_BusesMap").clear();
        ReflectionHelpers.<Map<?, ?>>getField(instance, "mClassName_Tag_Arg4StickyMap").clear();
    }
}
