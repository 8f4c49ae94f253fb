/* Stand-in for librln and libc++_shared: empty libraries that only let System.loadLibrary succeed. */
