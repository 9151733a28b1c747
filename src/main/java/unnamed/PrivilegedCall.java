/*
 * Runs PrivilegedLookup.lookup() as a privileged action and lets its IllegalAccessException
 * propagate.
 */
package unnamed;

import java.security.PrivilegedExceptionAction;

public final class PrivilegedCall implements PrivilegedExceptionAction{
    @Override
public final Object run() throws IllegalAccessException {return PrivilegedLookup.lookup();}}
