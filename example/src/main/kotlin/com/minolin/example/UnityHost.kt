// Stand-in for Unity, the host program (not rebuilt): it opens an Activity under Robolectric, reads a
// session file of TRUnityBridge calls, one a line (the method's name, then its arguments, separated by
// tabs; "null" for a null), and calls each static method by name as AndroidJavaClass.CallStatic does.
// The Activity goes where a method takes one. The UnityPlayer stand-in prints the messages that come back.
package com.minolin.example

import android.app.Activity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class UnityHost {
    @Test
    fun play() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bridge = Class.forName("com.minolin.ktunitybridge.TRUnityBridge")
        for (line in File(System.getProperty("session")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val words = line.split('\t')
            val args = words.drop(1).map { if (it == "null") null else it }
            val method = bridge.methods.firstOrNull { m ->
                Modifier.isStatic(m.modifiers) && m.name == words[0] &&
                    m.parameterTypes.count { it != Activity::class.java } == args.size
            }
            if (method == null) {
                println("CallStatic ${words[0]}${args}: not in this bridge, skipped")
                continue
            }
            val values = ArrayDeque(args)
            val callArgs = method.parameterTypes.map {
                when (it) {
                    Activity::class.java -> activity
                    java.lang.Boolean.TYPE -> values.removeFirst().toBoolean()
                    else -> values.removeFirst()
                }
            }
            val result = try {
                val returned = method.invoke(null, *callArgs.toTypedArray())
                if (method.returnType == Void.TYPE) "(void)" else returned
            } catch (e: InvocationTargetException) {
                "threw ${e.targetException}"
            }
            println("CallStatic ${words[0]}$args -> $result")
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(UnityHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
