/*
 * Extension helpers encode and decode little-endian values on in-memory byte streams. Readers fill
 * a small array and decode it through a little-endian ByteBuffer, while writers fill a buffer
 * sized to their values and append its array, so a reader must mirror the writer's field order and
 * widths.
 */
package lab.mars.sim.core.missileInterception.models.DataSender

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Returns the same buffer so the order change can be chained.
 */
fun ByteBuffer.littleEndian() : ByteBuffer{
    this.order(ByteOrder.LITTLE_ENDIAN)
    return this;
}

fun ByteArrayInputStream.readByte(): Byte {
    // At end of stream read() returns -1, which converts to the byte -1.
    return  this.read().toByte();
}

fun ByteArrayInputStream.readFloat(): Float {
    val array = ByteArray(4)
    // If fewer than four bytes remain, the missing ones stay zero.
    this.read(array)
    val buffer = ByteBuffer.wrap(array);
    return buffer.littleEndian().float;
}

fun ByteArrayInputStream.readInt(): Int {
    val array = ByteArray(4)
    this.read(array)
    val buffer = ByteBuffer.wrap(array);
    return buffer.littleEndian().int;
}

fun ByteArrayInputStream.readLong(): Long {
    val array = ByteArray(8)
    this.read(array)
    val buffer = ByteBuffer.wrap(array);
    return buffer.littleEndian().long;
}


fun ByteArrayOutputStream.writeByte(b:Byte) {
    this.write(b.toInt());
}

fun ByteArrayOutputStream.writeInt(vararg int:Int) {
    val buffer = ByteBuffer.allocate(4 * int.size);
    val bf = buffer.littleEndian();
    // Each value takes four bytes, low byte first: writeInt(1, 2) appends 01 00 00 00 02 00 00 00.
    int.forEach { bf.putInt(it) }
    this.write(bf.array());
}

fun ByteArrayOutputStream.writeInt(int : Array<Int>) {
    val buffer = ByteBuffer.allocate(4 * int.size);
    val bf = buffer.littleEndian();
    int.forEach { bf.putInt(it) }
    this.write(bf.array());
}

fun ByteArrayOutputStream.writeLong(long: Long) {
    val buffer = ByteBuffer.allocate(8);
    this.write(buffer.littleEndian().putLong(long).array());
}

fun ByteArrayOutputStream.writeFloat(float: Float) {
    val buffer = ByteBuffer.allocate(4);
    this.write(buffer.littleEndian().putFloat(float).array());
}

fun ByteArrayOutputStream.writeFloat(vararg floats: Float) {
    val buffer = ByteBuffer.allocate(4 * floats.size);
    val bf = buffer.littleEndian();
    floats.forEach { bf.putFloat(it) }
    this.write(bf.array());
}

// Writes exactly fixedLengthByte bytes; the unused tail stays zero.
fun ByteArrayOutputStream.writeFixedString(str: String ,fixedLengthByte :Int ) {
    val buffer = ByteBuffer.allocate(fixedLengthByte);
    val bf = buffer.littleEndian();
    // UTF-8 bytes longer than fixedLengthByte make put throw BufferOverflowException.
    bf.put(str.encodeToByteArray())
    this.write(bf.array());
}

fun ByteArrayOutputStream.writeBytes(bytes: ByteArray) {
    this.write(bytes)
}
