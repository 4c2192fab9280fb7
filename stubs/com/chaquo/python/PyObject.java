// Stand-in for Chaquopy's PyObject: a module name to call into, or a value Python returned.
package com.chaquo.python;

public class PyObject {
    final String module;
    final Object value;

    PyObject(String module, Object value) {
        this.module = module;
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        Object v = Python.getInstance().call(module, name, args);
        return v == null ? null : new PyObject(null, v);
    }

    @Override
    public String toString() {
        return module != null ? "<module " + module + ">" : String.valueOf(value);
    }
}
