package com.sollelia.utils

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import com.sollelia.R

/**
 * Manager to access to the [SoundPool] and handle sound playing.
 *
 * @property mSoundPool A [SoundPool] to access to sounds and play them.
 * @property mSoundPoolMap A [HashMap] with all available sounds on [com.sollelia.R.raw].
 * @property mAudioManager An [AudioManager] to get the system volume.
 * @property mContext A [Context] to access to the [mSoundPool].
 */
class SoundManager private constructor(context: Context?) {
	private var mSoundPool: SoundPool? = null
	private var mSoundPoolMap: HashMap<Int, Int>? = null
	/**
	 * The stream each index last played on, which is what [SoundPool.stop] takes.
	 */
	private val mStreamMap = HashMap<Int, Int>()
	private var mAudioManager: AudioManager? = null
	private var mContext: Context? = null

	init {
		mContext = context
		// Up to 4 sounds can play at once on the music stream; 0 is the sample-rate quality
		// argument.
		mSoundPool = SoundPool(4, AudioManager.STREAM_MUSIC, 0)
		mSoundPoolMap = HashMap()
		mAudioManager = mContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		loadSounds()
	}

	/**
	 * The [Const] class provides the constant values to be used internally on the class
	 * for higher legibility.
	 */
	internal object Const {
		const val OK = 0
		const val ERROR = 1
	}

	/**
	 * Method to access to [SoundManager] instance and instantiate it if isn't already
	 * instantiated.
	 *
	 * @param context A [Context] to access to the [mSoundPool].
	 * @return The [SoundManager] instance.
	 */
	companion object {
		private var instance: SoundManager? = null

		/**
		 * Synchronized so concurrent first calls create one instance; the first context is kept
		 * and later contexts are ignored.
		 */
		@Synchronized
		fun getInstance(context: Context): SoundManager {
			if (instance == null) {
				instance = SoundManager(context)
				instance!!.initSounds(context)
			}
			return instance!!
		}
	}

	/**
	 * Method to initialize [SoundManager] [SoundPool] and [AudioManager]. Also calls
	 * to [loadSounds] method.
	 *
	 * @param theContext A [Context] to access to the [mSoundPool].
	 */
	private fun initSounds(theContext: Context?) {
		mContext = theContext
		// The pool the constructor built is released before it is replaced.
		mSoundPool?.release()
		mSoundPool = SoundPool(4, AudioManager.STREAM_MUSIC, 0)
		mSoundPoolMap = HashMap()
		mAudioManager = mContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		loadSounds()
	}

	/**
	 * Method to load a [Int] sound resource.
	 *
	 * @param index A [Int] that represents a sound resource.
	 * @param soundID A [Int] that represents a sound resource.
	 */
	fun addSound(index: Int, soundID: Int) {
		// SoundPool loads asynchronously, so a sound played right after adding may stay silent;
		// reusing index 0 or 1 replaces a built-in sound.
		mSoundPoolMap!![index] = mSoundPool!!.load(mContext, soundID, 1)
	}

	/**
	 * Method to load sounds resources on [mSoundPool] instance and prepare them to be
	 * played when needed.
	 */
	private fun loadSounds() {
		// Const.OK and Const.ERROR are the indexes playSound and stopSound expect for the two
		// built-in sounds.
		mSoundPoolMap!![Const.OK] = mSoundPool!!.load(mContext, R.raw.censoredbeep, 1)
		mSoundPoolMap!![Const.ERROR] = mSoundPool!!.load(mContext, R.raw.beep, 1)
	}

	/**
	 * Method to play a sound once with a given [Float] speed.
	 *
	 * @param index A [Int] that represents a sound resource.
	 * @param speed A [Float] that indicates the speed on which play a sound.
	 */
	fun playSound(index: Int, speed: Float) {
		playsound(index, speed)
	}

	/**
	 * Method to play a sound once with a speed of 1.
	 *
	 * @param index A [Int] that represents a sound resource.
	 */
	fun playSound(index: Int) {
		playsound(index, 1f)
	}

	/**
	 * Method to play a sound once with a given [Float] speed, at the current music
	 * stream volume.
	 *
	 * @param index A [Int] that represents a sound resource.
	 * @param speed A [Float] that indicates the speed on which play a sound.
	 */
	private fun playsound(index: Int, speed: Float) {
		val streamVolume = mAudioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
		// Volume is a 0 to 1 fraction of the music stream level, e.g. level 9 of 15 gives 0.6 on
		// both channels.
		val volume = streamVolume / mAudioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
		// Priority 1 and loop 0 play once; an index never added throws through the !!.
		mStreamMap[index] = mSoundPool!!.play(mSoundPoolMap!![index]!!, volume, volume, 1, 0, speed)
	}

	/**
	 * Method to stop a sound from playing; a sound that was never played has nothing to stop.
	 *
	 * @param index A [Int] that represents a sound resource.
	 */
	fun stopSound(index: Int) {
		mStreamMap[index]?.let { mSoundPool!!.stop(it) }
	}

	/**
	 * Method to release and clean all [SoundManager] resources.
	 */
	fun cleanup() {
		// Once the pool is released this instance must not be used again; clearing instance makes
		// the next getInstance build a new manager.
		mSoundPool!!.release()
		mSoundPool = null
		mSoundPoolMap!!.clear()
		mAudioManager!!.unloadSoundEffects()
		instance = null
	}
}
