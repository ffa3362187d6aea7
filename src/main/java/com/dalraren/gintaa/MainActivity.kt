/*
 * Defines an Android activity that adds nothing to FlutterFragmentActivity, which hosts Flutter
 * content.
 */
package com.dalraren.gintaa

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity: FlutterFragmentActivity()
