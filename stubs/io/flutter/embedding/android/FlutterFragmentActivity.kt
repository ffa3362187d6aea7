// Stand-in for the Flutter engine's FlutterFragmentActivity (the engine is not served here): a plain
// FragmentActivity, so that MainActivity launches; it starts no engine and no Dart.
package io.flutter.embedding.android

import androidx.fragment.app.FragmentActivity

open class FlutterFragmentActivity : FragmentActivity()
