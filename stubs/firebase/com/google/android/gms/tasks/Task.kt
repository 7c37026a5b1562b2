// Stand-in for Play services' Task (see com/google/firebase/FirebaseApp.kt): the work is done when
// the task is made, and each listener hears its outcome at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> private constructor(private val result: T?, private val error: Exception?) {
  fun addOnSuccessListener(l: OnSuccessListener<T>) = apply { @Suppress("UNCHECKED_CAST") if (error == null) l.onSuccess(result as T) }
  fun addOnFailureListener(l: OnFailureListener) = apply { error?.let { l.onFailure(it) } }

  companion object {
    fun <T> of(work: () -> T): Task<T> = try { Task(work(), null) } catch (e: Exception) { Task(null, e) }
  }
}
