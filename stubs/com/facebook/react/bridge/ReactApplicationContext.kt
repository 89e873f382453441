// Stand-in for React Native's ReactApplicationContext, which the React runtime on the phone
// provides: here only the application context that it wraps.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base)
