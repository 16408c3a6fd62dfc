#!/usr/bin/env bash
# Remakes the test files in this folder with OpenJPEG's opj_compress/opj_decompress (Debian's
# libopenjp2-tools). The sources are the formulas of TestImages: rgb.ppm, grey.pgm, grey16.pgm,
# signed12.raw, sub.raw (4:2:0) and rgba.png (written by TestImages.main, so run mvn test-compile
# first).
set -euo pipefail
cd "$(dirname "$0")"
c() { out=$1; in=$2; shift 2; opj_compress -i "$in" -o "$out" "$@" >/dev/null; }
java -cp ../../../../target/test-classes io.github.ellanor.jpx.TestImages .
c rgb.jp2 rgb.ppm
c rgb.j2k rgb.ppm
c tiles.j2k rgb.ppm -t 16,16 -n 3
for p in LRCP RLCP RPCL PCRL CPRL; do c "$p.j2k" rgb.ppm -p $p -r 20,10,1 -c [32,32],[16,16] -n 4; done
c poc.j2k rgb.ppm -POC T1=0,0,3,3,3,RLCP/T1=3,0,3,6,3,CPRL -r 20,10,1
c blocks.j2k rgb.ppm -b 8,16 -M 63
c bypass.j2k rgb.ppm -M 1 -r 20,10,1
c sop-eph.j2k rgb.ppm -SOP -EPH -r 20,10,1
c roi.j2k rgb.ppm -ROI c=0,U=3
c offsets.j2k rgb.ppm -d 7,5 -t 20,20 -T 3,2 -n 2
c tile-parts.j2k rgb.ppm -t 32,32 -n 3 -TP R -r 20,10,1
c tlm-plt.j2k rgb.ppm -TLM -PLT -t 32,32 -n 3
c grey.jp2 grey.pgm -n 3
c grey16.jp2 grey16.pgm -n 3
c signed12.j2k signed12.raw -F 37,29,1,12,s -n 3
c sub.j2k sub.raw -F 38,30,3,8,u@1x1:2x2:2x2 -n 3
c rgba.jp2 rgba.png -n 4
c irreversible.jp2 rgb.ppm -I -r 20,10
c irreversible-tiles.j2k rgb.ppm -I -t 20,16 -n 3 -r 30
opj_decompress -i irreversible.jp2 -o irreversible.ppm >/dev/null
opj_decompress -i irreversible-tiles.j2k -o irreversible-tiles.ppm >/dev/null
opj_decompress -i rgb.jp2 -o rgb-reduce1.ppm -r 1 >/dev/null
rm -f rgb.ppm grey.pgm grey16.pgm signed12.raw sub.raw rgba.png
