// Stand-in for the jacob library (Java-COM bridge), used where Windows is not: see stubs/jacob/pom.xml.
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for jacob's ActiveXComponent (stubs/, used where Windows is not). The Word, Excel and
 * PowerPoint applications and their WPS counterparts are served by LibreOffice (see Dispatch).
 */
public class ActiveXComponent extends Dispatch {

    private final Map<String, Variant> properties = new HashMap<>();

    public ActiveXComponent(String progId) {
        super(progId);
    }

    public Variant getProperty(String name) {
        Dispatch collection = openCollection(name);
        if (collection != null) {
            return new Variant(collection);
        }
        if (!properties.containsKey(name)) {
            throw new IllegalArgumentException(getProgId() + "没有属性：" + name);
        }
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, new Variant(value));
    }

    public Variant invoke(String name, Variant... args) {
        // Quit: each conversion runs its own soffice process, which has ended already
        if ("Quit".equals(name)) {
            return new Variant(null);
        }
        throw new IllegalArgumentException(getProgId() + "没有方法：" + name);
    }
}
