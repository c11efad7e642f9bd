package hydraulic.shell.impl

import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.jar.JarFile
import java.util.spi.ToolProvider

/**
 * A [ToolProvider] which inspects the `Main-Class` attribute in the manifest of a jar, then
 * executes it in standard Java fashion.
 */
internal class JarToolProviderWrapper(
  private val jar: Path
) : ToolProvider {
  /**
   * The jar's file name also serves as the class loader's name.
   */
  override fun name() = jar.fileName.toString()

  override fun run(out: PrintWriter, err: PrintWriter, vararg args: String?): Int {
    // the manifest and the class are loaded anew on every run
    val mainClassName = JarFile(jar.toFile()).use { it.manifest }.mainAttributes.getValue("Main-Class")
    require(mainClassName != null) { "$jar does not contain a Main-Class entry" }

    // The parent is the platform loader, so the jar's classes cannot see classes on the
    // application class path.
    val clazz = URLClassLoader(name(), arrayOf(jar.toUri().toURL()), ClassLoader.getPlatformClassLoader()).loadClass(mainClassName)
    val method = clazz.getMethod("main", Array<String>::class.java)

    val modifiers = method.modifiers
    require(Modifier.isStatic(modifiers)) { "The main method of ${clazz.name} is not marked static." }
    require(Modifier.isPublic(modifiers)) { "The main method of ${clazz.name} is not public." }
    require(method.returnType == Void.TYPE) { "The main method of ${clazz.name} does not return void." }

    return try {
      // args is passed unspread, so it becomes main's single String[] parameter.
      method.invoke(null, args)
      // A normal return from main always reports exit code 0.
      0
    } catch(e: InvocationTargetException) {
      // rethrow the tool's own exception rather than the reflection wrapper
      throw requireNotNull(e.cause)
    }
  }
}
