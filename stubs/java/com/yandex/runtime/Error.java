// Stand-in for Yandex MapKit's runtime error type (no registry serves MapKit).
package com.yandex.runtime;

public interface Error {
    boolean isValid();
}
