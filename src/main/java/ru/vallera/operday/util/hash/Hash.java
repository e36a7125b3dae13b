package ru.vallera.operday.util.hash;

/* Интерфейс объекта, вычисляющего HASH-функцию
 * */
public interface Hash {
	/**
	 * Returns the hash of src as a string.
	 */
	public String digest(String src);

}
