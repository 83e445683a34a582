/*
 * Shows the play menu, whose five buttons go back or lead to Internet, local, LAN and Wi-Fi play.
 * onAttach loads the game settings before any view exists, and onViewCreated hands each button a
 * listener built with this fragment. The nested classes wrap each menu action as a suspend block
 * taking a CoroutineScope, so it can be launched as a coroutine. Each action waits 150 ms, then
 * changes the parent fragment manager's back stack.
 */
package app.menu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.audio.GameSettings
import com.badlogic.gdx.backends.android.AndroidPreferences
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class PlayFragment: Fragment()
{
	@JvmField
	val logTag = PlayFragment::class.java.simpleName
	/**
	 * Set in onAttach, so reading it earlier throws; localClickCoroutine reads its setup when it
	 * starts a local game.
	 */
	lateinit var preferences: GameSettings

	// region Fragment methods.

	override fun onAttach(context: Context)
	{
		super.onAttach(context)
		// A preferences file private to the app, wrapped in the libGDX AndroidPreferences adapter
		// that GameSettings.getInstance takes.
		val sharedPreferences
				= context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
		val preferences = AndroidPreferences(sharedPreferences)
		this.preferences = GameSettings.getInstance(preferences)
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?): View?
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_play, container,false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
		// If an id is missing from fragment_play, findViewById returns null and this call throws.
		requireView().findViewById<MaterialButton>(R.id.buttonBack)
			.setOnClickListener(BackClickListener(this))
		requireView().findViewById<MaterialButton>(R.id.buttonInternet)
			.setOnClickListener(InternetClickListener(this))
		requireView().findViewById<MaterialButton>(R.id.buttonLocal)
			.setOnClickListener(LocalClickListener(this))
		requireView().findViewById<MaterialButton>(R.id.buttonLan)
			.setOnClickListener(LanClickListener(this))
		requireView().findViewById<MaterialButton>(R.id.buttonWiFi)
			.setOnClickListener(WiFiClickListener(this))
	}

	// endregion

	/** The coroutine block a Java listener launches: runs [backClickCoroutine]. */
	class BackClickCoroutine(private val fragment: PlayFragment, completion: Continuation<Unit>?)
		: suspend (CoroutineScope) -> Unit
	{
		// The scope argument is unused; the block only runs the extension function, so it ends
		// when that function does.
		override suspend fun invoke(scope: CoroutineScope) = fragment.backClickCoroutine()
	}

	/** The coroutine block a Java listener launches: runs [internetClickCoroutine]. */
	class InternetClickCoroutine(private val fragment: PlayFragment, completion: Continuation<Unit>?)
		: suspend (CoroutineScope) -> Unit
	{
		override suspend fun invoke(scope: CoroutineScope) = fragment.internetClickCoroutine()
	}

	/** The coroutine block a Java listener launches: runs [localClickCoroutine]. */
	class LocalClickCoroutine(private val fragment: PlayFragment, completion: Continuation<Unit>?)
		: suspend (CoroutineScope) -> Unit
	{
		override suspend fun invoke(scope: CoroutineScope) = fragment.localClickCoroutine()
	}

	/** The coroutine block a Java listener launches: runs [lanClickCoroutine]. */
	class LanClickCoroutine(private val fragment: PlayFragment, completion: Continuation<Unit>?)
		: suspend (CoroutineScope) -> Unit
	{
		override suspend fun invoke(scope: CoroutineScope) = fragment.lanClickCoroutine()
	}

	/** The coroutine block a Java listener launches: runs [wiFiClickCoroutine]. */
	class WiFiClickCoroutine(private val fragment: PlayFragment, completion: Continuation<Unit>?)
		: suspend (CoroutineScope) -> Unit
	{
		override suspend fun invoke(scope: CoroutineScope) = fragment.wiFiClickCoroutine()
	}
}
