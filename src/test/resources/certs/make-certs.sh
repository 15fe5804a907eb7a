#!/usr/bin/env bash
# Makes the test certificates with OpenSSL 3: an SM2 CA and user (SM3withSM2, default user ID 1234567812345678),
# an RSA CA and user (sha256WithRSA), and a CRL of each CA that revokes its user certificate.
set -e
cd "$(dirname "$0")"
ext=$(mktemp); cat > "$ext" <<'X'
[ca]
basicConstraints=critical,CA:true
subjectKeyIdentifier=hash
keyUsage=keyCertSign,cRLSign
[user]
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
[crl]
authorityKeyIdentifier=keyid
X
for alg in sm2 rsa; do
  if [ $alg = sm2 ]; then gen="-algorithm EC -pkeyopt ec_paramgen_curve:SM2"; md=-sm3; id="-sigopt distid:1234567812345678"; vfy="-vfyopt distid:1234567812345678"; else gen="-algorithm RSA -pkeyopt rsa_keygen_bits:2048"; md=-sha256; id=; vfy=; fi
  openssl genpkey $gen -out $alg-ca.key
  openssl genpkey $gen -out $alg-user.key
  openssl req -new -x509 -key $alg-ca.key $md $id -subj "/C=CN/O=Security Test/CN=$alg CA" -days 36500 \
    -set_serial 1 -extensions ca -config "$ext" -out $alg-ca.pem
  openssl req -new -key $alg-user.key $md $id -subj "/C=CN/O=Security Test/CN=$alg user" -out $alg-user.csr
  openssl x509 -req -in $alg-user.csr -CA $alg-ca.pem -CAkey $alg-ca.key $md $id $vfy -set_serial 4097 -days 36500 \
    -extfile "$ext" -extensions user -out $alg-user.pem
  d=$(mktemp -d); touch $d/index.txt; echo 01 > $d/crlnumber
  cat > $d/ca.cnf <<X
[ca]
default_ca=d
[d]
database=$d/index.txt
crlnumber=$d/crlnumber
default_md=${md#-}
default_crl_days=36500
crl_extensions=crl
[crl]
authorityKeyIdentifier=keyid
X
  openssl ca -config $d/ca.cnf -revoke $alg-user.pem -keyfile $alg-ca.key -cert $alg-ca.pem
  openssl ca -config $d/ca.cnf $id -gencrl -keyfile $alg-ca.key -cert $alg-ca.pem -out $alg-ca.crl
  rm -rf $d $alg-user.csr $alg-ca.key; [ $alg = rsa ] && rm $alg-user.key
done
rm -f "$ext"
