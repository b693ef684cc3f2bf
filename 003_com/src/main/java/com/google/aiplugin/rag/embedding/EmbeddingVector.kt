/*
 * Wraps a float array as an embedding and adds similarity math, normalization and a byte encoding.
 * dot and cos both require equal sizes and use fused multiply-add when Lucene reports it fast.
 * toByteArray and fromByteArray share one big-endian float layout, so they round-trip.
 */
package com.google.aiplugin.rag.embedding

import java.nio.ByteBuffer
import kotlin.math.sqrt
import org.apache.lucene.util.Constants

@JvmInline
value class EmbeddingVector(private val vector: FloatArray) {

    constructor(vector: List<Float>) : this(vector.toFloatArray())

    infix fun dot(other: EmbeddingVector): Float  {
        requireSameDimension(other)
        var ps = 0.0f
        for (i in vector.indices) {
            // Products accumulate into ps; e.g. [1,2] dot [3,4] = 1*3 + 2*4 = 11.
            ps = fma(vector[i], other.vector[i], ps)
        }
        return ps
    }

    fun cos(other: EmbeddingVector): Float {
        requireSameDimension(other)
        var dot = 0.0f
        var magA = 0.0f
        var magB = 0.0f
        // One pass builds the dot product and both squared magnitudes; a zero vector makes the
        // final division 0/0, which gives NaN.
        for (i in vector.indices) {
            dot = fma(vector[i], other.vector[i], dot)
            magA = fma(vector[i], vector[i], magA)
            magB = fma(other.vector[i], other.vector[i], magB)
        }
        magA = sqrt(magA)
        magB = sqrt(magB)
        return dot / (magA * magB)
    }

    fun normalize(): EmbeddingVector {
        // The self dot product is the squared length; e.g. [3,4] gives norm 5 and the result
        // [0.6,0.8].
        val norm = sqrt( dot(this) )  // optimized magnitude
        return EmbeddingVector(FloatArray(vector.size) { i -> vector[i] / norm })
    }

    fun toByteArray(): ByteArray {
        // Four bytes per float, so 3 floats make 12 bytes; the float view writes into this
        // buffer's backing array in the default big-endian order.
        val byteBuffer = ByteBuffer.allocate(vector.size * Float.SIZE_BYTES)
        byteBuffer.asFloatBuffer()
            .put(vector)
        return byteBuffer.array()
    }

    fun toTypedArray(): Array<Float> {
        return vector.toTypedArray()
    }

    fun wrapped(): EqualityWrapper {
        return EqualityWrapper(this)
    }

    override fun toString(): String {
        return "EmbeddingVector(vector=${vector.contentToString()})"
    }

    companion object {
        fun fromByteArray(byteArray: ByteArray): EmbeddingVector {
            val byteBuffer = ByteBuffer.wrap(byteArray)
            val aspb = byteBuffer.asFloatBuffer()
            // The float view holds the remaining bytes divided by four, so a trailing 1 to 3 bytes
            // are dropped.
            val float = FloatArray(aspb.remaining())
            aspb.get(float)
            return EmbeddingVector(float)
        }
    }

    private fun requireSameDimension(other: EmbeddingVector) {
        require(vector.size == other.vector.size) {
            "Cannot perform vector operations on vectors of different sizes"
        }
    }

    private inline fun fma(a: Float, b: Float, c: Float): Float {
        // Without fast fused multiply-add it falls back to a plain multiply and add, which rounds
        // twice.
        return if (Constants.HAS_FAST_SCALAR_FMA) {
            Math.fma(a, b, c)
        } else {
            a * b + c
        }
    }

    /**
     * Made by wrapped(), it gives content-based equals and hashCode for sets and map keys.
     */
    data class EqualityWrapper internal constructor(val vector: EmbeddingVector) {

        override fun equals(other: Any?): Boolean {
            return other is EqualityWrapper && vector.vector.contentEquals(other.vector.vector)
        }

        override fun hashCode(): Int {
            return vector.vector.contentHashCode()
        }
    }

}
