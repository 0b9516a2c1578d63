/*
 * Runs the plugin's bldrExec task outside a Gradle build, either from main or from tests.
 */
package hu.miberio.bldr;

import java.io.File;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Example start: evaluates FOLDER/build.gradle and runs its bldrExec.
 */
public class BldrStart {
    public static void main(String[] args) {
        // Any uncaught failure prints its trace and ends the process with status 1, and a normal
        // finish exits with 0.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            System.exit(1);
        });
        bldrExec(new File(args[0]));
        System.exit(0);
    }

    static Project bldrExec(File folder) {
        Project project = ProjectBuilder.builder().withProjectDir(folder).build();
        project.apply(Map.of("from", "build.gradle"));
        // Runs each action of the task directly, without Gradle's task execution.
        project.getTasks().getByName("bldrExec", task -> task.getActions().forEach(action -> action.execute(task)));
        return project;
    }
}
