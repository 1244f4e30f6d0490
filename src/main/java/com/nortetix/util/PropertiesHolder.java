/*
 * Holds key/value settings in memory as a Properties map and persists them either to a UTF-8
 * properties file or to a Preferences node, chosen by which constructor is used. Each constructor
 * loads the existing values from its store. Callers then edit the map through the inherited
 * Properties methods and call save to write it back. Listeners registered with addChangeListener
 * are notified only after a save succeeds.
 */
package com.nortetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nullable;

/**
 * Properties backed either by a properties file or by Java preferences.
 */
public class PropertiesHolder extends Properties {

  // specify one of the following two
  private final File file;        // properties file used to back the values
  private final Preferences prefs;  // used if file == null

  /**
   * Created lazily by addChangeListener, so it stays null until the first listener is added.
   */
  private transient Collection<ChangeListener> changeListeners;

  /**
   * Notifies every listener synchronously with a single shared event; does nothing when no
   * listener has been added.
   */
  private void fireChange() {
    if(changeListeners == null) return;
    ChangeEvent e = new ChangeEvent(this);
    for(ChangeListener changeListener: changeListeners) {
      changeListener.stateChanged(e);
    }
  }

  public void addChangeListener(ChangeListener changeListener) {
    if(changeListeners == null) changeListeners = new ArrayList<ChangeListener>(1);
    changeListeners.add(changeListener);
  }

  /**
   * Syncs first so the keys read below reflect the node's current persisted state, then copies
   * each key with its value into this map.
   */
  public PropertiesHolder(Preferences prefs) throws BackingStoreException {
    this.file = null;
    this.prefs = prefs;
    prefs.sync();
    for(String key: prefs.keys()) {
      put(key, prefs.get(key, null));
    }
  }

  /**
   * An existing file must be readable, and also writable unless readOnly is set. A missing file
   * throws in read-only mode, and otherwise is created empty.
   */
  public PropertiesHolder(File file, boolean readOnly) throws IOException {
    this.file = file;
    this.prefs = null;
    if(file.exists()) {
      if(!file.canRead()) throw new IOException("File exists at " + file + ", but it is not readable.");
      if(!file.canWrite() && !readOnly) throw new IOException("File exists at " + file + ", but it is not writeable.");
      // An explicit UTF-8 reader is used, so non-ASCII values round-trip with the UTF-8 writer in
      // save.
      InputStreamReader r = new InputStreamReader(new FileInputStream(file), "utf-8");
      try {
        load(r);
      } finally {
        r.close();
      }
    } else {
      if(readOnly) throw new FileNotFoundException("No properties file exists at " + file);
      if(!file.createNewFile()) throw new IOException("New properties file could not be created at " + file);
    }
  }

  public synchronized void save(@Nullable String comment) {
    try {
      if(file != null) {
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
        try {
          store(w, comment);
        } finally {
          w.close();
        }
      } else {
        // The casts require every key and value to be a String; any other entry throws
        // ClassCastException here.
        for(Map.Entry<Object, Object> e: entrySet()) {
          prefs.put((String)e.getKey(), (String)e.getValue());
        }
        prefs.flush();
      }
      fireChange();
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    } catch (BackingStoreException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

}
