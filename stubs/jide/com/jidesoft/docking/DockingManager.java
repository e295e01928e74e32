package com.jidesoft.docking;

/** Stands in for the commercial JIDE DockingManager: the type under which containers and holders know their manager. */
public interface DockingManager {
}
