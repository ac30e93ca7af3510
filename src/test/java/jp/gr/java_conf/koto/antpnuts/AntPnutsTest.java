/*
 * Checks the Pnuts script task against the example Ant build file: running the whole target,
 * assigning null to a property, importing properties with a null owner, and a failing script. The
 * constructor loads the project from that build file.
 */
package jp.gr.java_conf.koto.antpnuts;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Hashtable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

import pnuts.lang.Context;
import pnuts.lang.Package;

public class AntPnutsTest {
  private Project project = new Project();

  public AntPnutsTest() {
    project.init();
    // JUnit builds a new instance for each test, so every test starts from a freshly loaded
    // project.
    ProjectHelper.configureProject(project, new File("example/build.xml"));
  }

  @Test
  public void scriptWritesImportedPropertiesBack() {
    project.executeTarget("run");
    assertEquals("hello, world", project.getProperty("greeting"));
    // A name that was not already a property must stay unset after the script runs.
    assertNull(project.getProperty("fresh"));
  }

  @Test
  public void nullAssignmentKeepsProperty() {
    AntPnuts task = (AntPnuts) project.createTask("pnuts");
    task.setOwningTarget(project.getTargets().get("run"));
    task.addText("greeting = null");
    task.perform();
    // The property keeps its value from the build file, "hello", so assigning null neither clears
    // nor changes it.
    assertEquals("hello", project.getProperty("greeting"));
  }

  @Test
  public void nullOwnerDetachesKeys() {
    Hashtable owners = new Hashtable();
    owners.put("greeting", project);
    Context context = new Context();
    Package p = new Package("t");
    // With a null owner, the value is still imported, but the key is dropped from the owners
    // table.
    new AntPnuts().importProperties(p, context, owners, null, project.getProperties());
    assertEquals("hello", p.get("greeting", context));
    assertFalse(owners.containsKey("greeting"));
  }

  @Test(expected = BuildException.class)
  public void scriptErrorFailsBuild() {
    AntPnuts task = (AntPnuts) project.createTask("pnuts");
    task.setOwningTarget(project.getTargets().get("run"));
    // Calling an undefined function must come out of perform as a BuildException.
    task.addText("undefinedFunction()");
    task.perform();
  }
}
