# Builds the native libraries into $(OUT): libmcservice from src/main/jni, and the stand-ins
# libaivsp and libdeviceencoder from stubs/. Maven runs it with JDK and OUT set.
JDK ?= $(shell dirname $$(dirname $$(readlink -f $$(which javac))))
OUT ?= target/native
CFLAGS = -shared -fPIC -O2 -Wall -I$(JDK)/include -I$(JDK)/include/linux

all: $(OUT)/libmcservice.so $(OUT)/libaivsp.so $(OUT)/libdeviceencoder.so

$(OUT)/libmcservice.so: src/main/jni/mcservice.c
$(OUT)/libaivsp.so: stubs/aivsp.c
$(OUT)/libdeviceencoder.so: stubs/deviceencoder.c

$(OUT)/%.so:
	mkdir -p $(OUT)
	gcc $(CFLAGS) -o $@ $^ -lavcodec -lavutil
