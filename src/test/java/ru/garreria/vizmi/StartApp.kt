/*
 * Starts the stub server and sets the API and routing base properties before launching
 * MainActivity, so the app comes up against them. It then prints the text of every semantics node
 * on the first screen. The stub is stopped once the activity scenario has closed.
 */
package ru.garreria.vizmi

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.garreria.vizmi.stub.VizmiStubServer

/**
 * The start: the real app in its host, Robolectric. VizmiApp and MainActivity come up as the
 * manifest declares them, pointed at the API stub (stubs/) on a free loopback port — or, with
 * -Dvizmi.demo=true, at a demo URL, so that DemoRepository serves it — and the visible texts of
 * the first screen are printed.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The stub's admin code is taken from the vizmi.stub.admin system property.
        val stub = VizmiStubServer(System.getProperty("vizmi.stub.admin")).start()
        val demo = System.getProperty("vizmi.demo") == "true"
        System.setProperty("vizmi.api.base", if (demo) "https://demo.example.com/" else stub.baseUrl)
        // Routing always points at the stub, even in demo mode.
        System.setProperty("vizmi.osrm.base", stub.baseUrl)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("Vizmi on " + (if (demo) "DemoRepository" else "the API stub at " + stub.baseUrl) + "; first screen:")
            // A node may hold several text values, so they are flattened and printed one per line.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text] }
                .forEach { println("  " + it.text) }
        }
        stub.stop()
    }
}
