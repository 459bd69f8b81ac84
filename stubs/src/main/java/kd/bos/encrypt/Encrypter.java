// Stand-in for the platform's field encryption (kd.bos.encrypt): a reversible encoding of stored values.
package kd.bos.encrypt;

public interface Encrypter {
    String encode(String value);

    String decode(String value);
}
