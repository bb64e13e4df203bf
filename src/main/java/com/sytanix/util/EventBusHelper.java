/*
 * Static pass-throughs to the default greenrobot EventBus that log the class of each event or
 * subscriber at debug level before posting, registering or unregistering it.
 */
package com.sytanix.util;

import de.greenrobot.event.EventBus;

import roboguice.util.Ln;

public final class EventBusHelper
{
  public static <T> void post(T event)
  {
    // A null event throws NullPointerException on this getClass call before the bus is touched;
    // register and unregister behave the same for a null subscriber.
    Ln.d("unregister %s", event.getClass().toString());
    if (EventBus.getDefault() != null) {
      EventBus.getDefault().post(event);
    }
  }
  
  public static void register(Object subscriber)
  {
    Ln.d("registerSynchronously %s", subscriber.getClass().toString());
    if (EventBus.getDefault() != null) {
      EventBus.getDefault().register(subscriber);
    }
  }
  
  public static void unregister(Object subscriber)
  {
    Ln.d("unregister %s", subscriber.getClass().toString());
    if (EventBus.getDefault() != null) {
      EventBus.getDefault().unregister(subscriber);
    }
  }
}
