/*
 * Stand-in for the maker's core SDK: the older names of the user-state notifications, which this
 * library still uses next to the newer ones; they are the same types.
 */
package com.moengage.core.internal.notifier.state

public typealias State = com.moengage.core.internal.notifier.userstate.UserState
public typealias UserStateData = com.moengage.core.internal.notifier.userstate.UserStateData
public typealias UserStateObserver = com.moengage.core.internal.notifier.userstate.UserStateObserver
