// Stand-in for the host's AnAction: a user action with a template presentation.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;
import javax.swing.*;

public abstract class AnAction {
  private final Presentation template = new Presentation();

  public AnAction() {}
  public AnAction(String text) { template.setText(text); }
  public AnAction(Supplier<String> text, Icon icon) { this(text.get(), null, icon); }
  public AnAction(String text, String description, Icon icon) {
    template.setText(text);
    template.setDescription(description);
    template.setIcon(icon);
  }

  public final Presentation getTemplatePresentation() { return template; }
  public final String getTemplateText() { return template.getText(); }
  public abstract void actionPerformed(AnActionEvent e);
  public void update(AnActionEvent e) {}
  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
  /** Whether a toolbar shows the text beside the icon. */
  public boolean displayTextInToolbar() { return false; }

  public void registerCustomShortcutSet(ShortcutSet set, JComponent component) { registerCustomShortcutSet(set, component, null); }

  /** Runs this action when one of the set's keys is pressed in the component (before its own key bindings) or in a child; until the disposable ends. */
  public void registerCustomShortcutSet(ShortcutSet set, JComponent component, Disposable parent) {
    if (component == null) return;
    Object key = new Object();
    InputMap[] maps = {component.getInputMap(JComponent.WHEN_FOCUSED), component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)};
    component.getActionMap().put(key, new AbstractAction() {
      @Override public void actionPerformed(ActionEvent e) { ActionManager.getInstance().perform(AnAction.this, "keyboard shortcut", component, null); }
    });
    for (InputMap in : maps) for (KeyStroke k : set.getKeyStrokes()) in.put(k, key);
    if (parent != null) Disposer.register(parent, () -> {
      for (InputMap in : maps) for (KeyStroke k : set.getKeyStrokes()) in.remove(k);
      component.getActionMap().remove(key);
    });
  }
}
