// Stand-in for the platform's error level of an operation message (kd.bos.entity.validate).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
