/*
 * One static volatile flag, true from the start, that isAllowed reads from any thread.
 */
package com.peldano.preetharpal;

// Whether downloads and deletes may go ahead; nothing in the app restricts them.
final class ConnectionPolicy
{
    static volatile boolean allowed = true;

    static boolean isAllowed()
    {
        return allowed;
    }
}
