/*
 * Runs Pnuts script text written inside the task element. The text gathered by addText is
 * evaluated when Ant calls execute, in a fresh context whose package holds the task itself and a
 * copy of every project property. Afterwards, any non-null assignment to an imported property name
 * is mirrored back into the project as a string property.
 */
package jp.gr.java_conf.koto.antpnuts;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

import pnuts.lang.Context;
import pnuts.lang.Package;
import pnuts.lang.Pnuts;

/**
 * Ant Task embedding PNUTS.
 */
public class AntPnuts extends Task {
  /**
   * Stays null until body text arrives; execute then runs an empty script.
   */
  private StringBuffer script = null;

  /**
   * Adds pnuts script (text).
   */
  public void addText(String text) {
    // Ant may deliver the body in several chunks, so they are appended in order.
    if (script == null) {
      script = new StringBuffer();
    }
    script.append(text);
  }

  public void importProperties(Package p, Context context, Hashtable owners,
                               Project owner, Hashtable dictionary) {
    Enumeration e = dictionary.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      // The value is bound before the owner is recorded, so this import step never triggers the
      // write-back in the overridden set.
      p.set(key.intern(), dictionary.get(key), context);
      // A null owner removes the name, so later assignments to it stay local to the script.
      if (owner == null) {
        owners.remove(key);
      }
      else {
        owners.put(key, owner);
      }
    }
  }
  
  public void execute() throws BuildException {
    Project project = getOwningTarget().getProject();
    String script = this.script == null ? "" : this.script.toString();
    final Hashtable owners = new Hashtable();
    
    // Non-null assignments to symbols imported from a project are written back as project properties.
    Package p = new Package("antpnuts") {
      public void set(String symbol, Object obj, Context context) {
        // Interning keeps the symbol identical to the interned keys used on import.
        symbol = symbol.intern();
        super.set(symbol, obj, context);
        Project owner = (Project) owners.get(symbol);
        // Only names recorded in owners are written back, and a null value is never copied back to
        // the project.
        if (owner != null && obj != null) {
          owner.setProperty(symbol, obj.toString());
        }
      }
    };
    Context context = new Context();

    context.setCurrentPackage(p);

    p.set("task", this, context);
    p.set("antpnuts.task", this, context);
    // Runs after the task bindings, so a project property named task would replace the task
    // binding.
    importProperties(p, context, owners, project, project.getProperties());
    Pnuts.eval(script, context);
  }
}
