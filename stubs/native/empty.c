/* Empty: stands in for the xlog native libraries (libc++_shared.so, libmarsxlog.so). */
