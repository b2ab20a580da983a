package id.zaldaro.core

/** Arah: dari sudut aplikasi ini (Kirim = aplikasi ini yang mengirim). */
enum class Direction { Send, Receive }
