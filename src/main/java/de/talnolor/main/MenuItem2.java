/*
 * Holds a menu entry's name, text and id, with an optional ToggleListener and flags. A single
 * parent link lets items form a chain.
 */
package de.talnolor.main;

public class MenuItem2 {
    private String name;
    private String text;
    private int id;
    private ToggleListener action;
    private int flags;
    private MenuItem2 parent;

    public MenuItem2(String name, String text, int id) {
        this.name = name;
        this.text = text;
        this.id = id;
    }

    public MenuItem2(String name, String text, int id, ToggleListener action, int flags) {
        this.name = name;
        this.text = text;
        this.id = id;
        this.action = action;
        this.flags = flags;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public ToggleListener getAction() {
        return action;
    }

    public int getFlags() {
        return flags;
    }

    public MenuItem2 getParent() {
        return parent;
    }

    public void setParent(MenuItem2 parent) {
        this.parent = parent;
    }

    public void appendChild(MenuItem2 child) {
        // appendChild adds the child at the end of the parent chain. With no parent, the child
        // becomes this item's parent; otherwise the call moves up the chain. Appending A and then
        // B gives this→A→B.
        if (parent == null) {
            parent = child;
        } else {
            parent.appendChild(child);
        }
    }
}
